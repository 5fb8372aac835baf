/*
 * Process-wide Observable singleton; userStatusChange marks it changed and notifies every
 * registered observer without an argument.
 */
package com.norromex.tongtu;

import java.util.Observable;

/*
发布登陆状态改变消息
*/
public class InfoSync extends Observable {
    private static final InfoSync INSTANCE = new InfoSync();
    private InfoSync() { }
    public static InfoSync getInstance() { return INSTANCE; }
    public void userStatusChange() {
        setChanged();
        notifyObservers();
    }
}

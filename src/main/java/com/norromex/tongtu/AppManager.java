/*
 * Holds one shared stack of pages that callers push with addActivity and later close newest first,
 * either one at a time or all at once.
 */
package com.norromex.tongtu;

import android.app.Activity;

import java.util.Stack;

/*
课程页面栈
*/
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() { }

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    // 关闭最后加入的页面
    public void finishActivity() {
        // The check turns a call on an empty stack into a no-op instead of an EmptyStackException.
        if (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }
    }

    public void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }
    }
}

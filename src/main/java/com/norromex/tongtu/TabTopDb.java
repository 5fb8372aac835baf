/*
 * Holds top-tab labels: built with fm 0 it lists one label, and any other fm leaves it empty.
 */
package com.norromex.tongtu;

import java.util.ArrayList;
import java.util.List;

public class TabTopDb {
    private final List<String> selected = new ArrayList<>();
    public TabTopDb(int fm){
        if(fm == 0){
            selected.add("课程");
        }
    }
    public List<String> getSelected() {
        return selected;
    }
}

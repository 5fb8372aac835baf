package com.norromex.tongtu;

/**
 * The four arrays are parallel: index i of the text, fragment, normal icon and highlighted icon
 * arrays all describe the same tab, so all four must keep the same length and order.
 */
public class TabFootDb {
    public static String[] getTabsTxt(){
        return new String[]{"首页","看图表达","我的"};
    }

    public static Class[] getFragments(){
        return new Class[]{FmOne.class, FmTwo.class, FmThree.class};
    }
    public static int[] getTabsImg(){
        return new int[]{R.drawable.shouye1,R.drawable.aitutor,R.drawable.wode1};
    }
    public static int[] getTabsImgLight(){
        return new int[]{R.drawable.shouye2,R.drawable.aitutor_light,R.drawable.wode2};
    }

}

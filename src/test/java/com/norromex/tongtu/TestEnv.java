package com.norromex.tongtu;

import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

/** Shared helpers for the tests: the app's settings and the stand-in backend. */
public class TestEnv {
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
    }
}

package com.eq4096.up.core;

import android.app.Activity;

/**
 * Set by the UP host: the game's activity, and the target that replies no caller waits for
 * (such as auto login) go to.
 */
public class UP {
    public static Activity act;
    public static Object client;
}

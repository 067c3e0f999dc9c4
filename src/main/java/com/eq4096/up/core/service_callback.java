package com.eq4096.up.core;

public class service_callback {
    /**
     * Hands the reply text and its ret to the reply target, when it is a callback_interface.
     */
    public static void callback(Object reply, String result, int success) {
        if (reply instanceof callback_interface) {
            ((callback_interface) reply).callback_fun(result, success);
        }
    }
}

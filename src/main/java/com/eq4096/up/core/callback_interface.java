package com.eq4096.up.core;

/**
 * A reply target: gets the reply text and its ret (0 good, -2 failed).
 */
public interface callback_interface {
    void callback_fun(Object result, int success);
}

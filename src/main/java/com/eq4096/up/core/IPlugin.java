package com.eq4096.up.core;

import org.json.JSONObject;

/**
 * What the UP host calls on a plug-in: it forwards the activity's lifecycle and hands each
 * request to exec, with the reply target that service_callback answers.
 */
public interface IPlugin {
    void init();

    void onActivityResult(String src, Object msg);

    void onNewIntent(String src, Object msg);

    void onDestroy(String src, Object msg);

    void onPause(String src, Object msg);

    void onResume(String src, Object msg);

    String getInfo();

    void exec(String src, Object reply);

    void onResume(JSONObject src, Object reply);

    void onPause(JSONObject src, Object reply);

    void onDestroy(JSONObject src, Object reply);
}

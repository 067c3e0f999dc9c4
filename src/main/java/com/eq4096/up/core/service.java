package com.eq4096.up.core;

import org.json.JSONObject;

/**
 * Settings shared by the host and its plug-ins; never null.
 */
public class service {
    public static JSONObject config = new JSONObject();
}

// Stand-in for the 360 game SDK's Matrix, a sign-in and billing service, not the SDK itself: it
// shows no screen and answers on the main thread by the intent's function_code. A login (257)
// hands a new token, a pay (1025) answers unpaid, an exit (2050) answers the choice "which" 0.
// Only a test's own call sets another answer, through Matrix.answer.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.UUID;

public class Matrix {
    /** The next answer in place of the plain one, used once; set by a test's own call only. */
    public static String answer;
    /** Kept so that a test can read what the SDK was given last. */
    public static Intent lastIntent;
    public static HashMap lastEvent;
    /** Set once setActivity has called back, cleared by destroy. */
    public static boolean ready;

    public static void setActivity(final Activity act, final CPCallBackMgr.MatrixCallBack callback, boolean debug) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                callback.execute(act, 0, "");
            }
        });
    }

    public static void destroy(Context context) {
        ready = false;
    }

    public static void execute(Activity act, Intent intent, IDispatcherCallback callback) {
        invokeActivity(act, intent, callback);
    }

    public static void invokeActivity(Activity act, Intent intent, final IDispatcherCallback callback) {
        lastIntent = intent;
        String next = answer;
        answer = null;
        if (next == null) {
            switch (intent.getIntExtra("function_code", 0)) {
                case 257:
                    next = "{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
                    break;
                case 1025:
                    next = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";
                    break;
                default:
                    next = "{\"which\":0}";
            }
        }
        final String data = next;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(data);
            }
        });
    }

    public static void statEventInfo(Context context, HashMap params) {
        lastEvent = params;
    }
}

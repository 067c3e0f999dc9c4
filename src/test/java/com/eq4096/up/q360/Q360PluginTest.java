package com.eq4096.up.q360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import gameserver.GameServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Each job through Q360Plugin as the UP host joins it, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Q360PluginTest {
    /**
     * The pay tests expect orderId o1 back in both app_order_id and app_ext_1, and the price 600
     * back as the string "600".
     */
    static final String PAY = "{\"method\":\"pay\",\"orderId\":\"o1\",\"data\":{\"price\":600,\"item_name\":\"gold\","
            + "\"fee_id\":\"f1\",\"callbackurl\":\"http://127.0.0.1/cb\",\"appname\":\"game\"}}";
    static int port;
    Activity activity;
    final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    final callback_interface reply = new callback_interface() {
        @Override
        public void callback_fun(Object result, int success) {
            replies.add((String) result);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from the bound
        // address.
        port = GameServer.start(0).getAddress().getPort();
    }

    @Before
    public void host() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UP.act = activity;
        UP.client = null;
        service.config = new JSONObject().put("api_url", "http://127.0.0.1:" + port + "/").put("q360s_params", "{}");
        // Matrix's static fields outlive a test, so its answer and last intent are cleared;
        // lastEvent is not cleared.
        Matrix.answer = null;
        Matrix.lastIntent = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next reply, waiting up to two seconds while the main looper runs; null when none comes. */
    JSONObject next() throws Exception {
        // 40 rounds of 50 ms give the two seconds; the looper is idled before each poll so that
        // answers Matrix has posted are delivered first.
        for (int i = 0; i < 40; i++) {
            idle();
            String r = replies.poll(50, TimeUnit.MILLISECONDS);
            if (r != null) {
                return new JSONObject(r);
            }
        }
        return null;
    }

    Q360Plugin plugin() {
        Q360Plugin p = new Q360Plugin();
        // Idling here runs Matrix.setActivity's posted callback, after which the test expects
        // 360_init to be 1.
        idle();
        return p;
    }

    JSONObject exec(Q360Plugin p, String request) throws Exception {
        p.exec(request, reply);
        return next();
    }

    @Test
    public void setupWaitsForTheSdkAndIsDoneAgainAfterDestroy() throws Exception {
        // Built without plugin() so the value before the looper runs can be checked: 0 until idle
        // delivers the SDK's callback.
        Q360Plugin p = new Q360Plugin();
        assertEquals(0, service.config.getInt("360_init"));
        idle();
        assertEquals(1, service.config.getInt("360_init"));
        p.onDestroy("", null);
        assertEquals(0, service.config.getInt("360_init"));
        assertFalse(Matrix.ready);
        p.onResume("", null);
        idle();
        assertEquals(1, service.config.getInt("360_init"));
    }

    @Test
    public void setupWithoutParamsStaysAt0() throws Exception {
        // With no q360s_params the test expects 360_init to stay 0 even after idling.
        service.config.remove("q360s_params");
        plugin();
        assertEquals(0, service.config.getInt("360_init"));
    }

    @Test
    public void autoLoginRepliesToTheClient() throws Exception {
        service.config.put("q360s_params", "{\"auto_login\":true}");
        // An auto login has no caller waiting, so its reply can only be seen through UP.client.
        UP.client = reply;
        plugin();
        JSONObject r = next();
        assertEquals("login", r.getString("method"));
        assertEquals(0, r.getInt("ret"));
    }

    @Test
    public void getInfoListsTheMethods() throws Exception {
        JSONObject info = new JSONObject(plugin().getInfo());
        assertEquals("Q360S", info.getString("name"));
        assertTrue(info.getJSONArray("support").toString().contains("\"get_user_info\""));
    }

    @Test
    public void loginGetsTheServersUserThenAnswersFromIt() throws Exception {
        // The relative background path is expected under the activity's files folder, the way
        // Config.getFile resolves a path that is not absolute.
        service.config.put("q360s_params", "{\"screen\":false,\"login_background\":\"bg.png\"}");
        Q360Plugin p = plugin();
        JSONObject r = exec(p, "{\"method\":\"login\"}");
        assertEquals(0, r.getInt("ret"));
        JSONObject user = r.getJSONObject("data");
        assertEquals(user.getInt("id"), service.config.getInt("userId"));
        assertEquals("360", service.config.getString("login_plat"));
        assertEquals(user.toString(), service.config.getJSONObject("eq_user").toString());
        Intent intent = Matrix.lastIntent;
        assertFalse(intent.getBooleanExtra("screen_orientation", true));
        assertEquals(activity.getFilesDir() + "/bg.png", intent.getStringExtra("ui_background_pictrue"));

        // The second login must be answered from the stored user without any new SDK intent, so
        // lastIntent stays null.
        Matrix.lastIntent = null;
        assertEquals(user.toString(), exec(p, "{\"method\":\"login\"}").getJSONObject("data").toString());
        assertNull(Matrix.lastIntent);
    }

    @Test
    public void cancelledLoginGetsNoReplyAndNoTokenGetsRetMinus2() throws Exception {
        Q360Plugin p = plugin();
        // A cancelled SDK login sends no reply, so next() runs its full two seconds and returns
        // null.
        Matrix.answer = "{\"errno\":-1}";
        assertNull(exec(p, "{\"method\":\"login\"}"));
        Matrix.answer = "{\"errno\":0,\"data\":{\"access_token\":\"\"}}";
        assertEquals(-2, exec(p, "{\"method\":\"login\"}").getInt("ret"));
        assertFalse(service.config.has("eq_user"));
    }

    @Test
    public void payLogsInFirstThenAnswersByErrorCode() throws Exception {
        Q360Plugin p = plugin();
        // No user is stored yet, so the pay goes through a login first, which fills eq_user for
        // qihoo_user_id; Matrix's plain pay answer (error_code 1) then gives ret -2.
        JSONObject r = exec(p, PAY);
        assertEquals("pay_result", r.getString("method"));
        assertEquals(-2, r.getInt("ret"));
        Intent intent = Matrix.lastIntent;
        assertEquals(1025, intent.getIntExtra("function_code", 0));
        assertEquals("600", intent.getStringExtra("amount"));
        assertEquals("o1", intent.getStringExtra("app_order_id"));
        assertEquals("o1", intent.getStringExtra("app_ext_1"));
        assertEquals(service.config.getJSONObject("eq_user").getString("plat_id"), intent.getStringExtra("qihoo_user_id"));

        // Matrix.answer is used once, so ret 0 here shows this pay went straight to the SDK pay
        // without another login taking the answer.
        Matrix.answer = "{\"error_code\":0}";
        r = exec(p, PAY);
        assertEquals("pay_result", r.getString("method"));
        assertEquals(0, r.getInt("ret"));

        Matrix.answer = "{\"error_code\":4}";
        assertEquals("relogin", exec(p, PAY).getString("error"));

        // A pay request without orderId is expected to get ret -2 with an error that names
        // orderId.
        r = exec(p, "{\"method\":\"pay\",\"data\":{}}");
        assertEquals("pay_result", r.getString("method"));
        assertEquals(-2, r.getInt("ret"));
        assertTrue(r.getString("error").contains("orderId"));
    }

    @Test
    public void getUserInfoNeedsAnSdkLogin() throws Exception {
        Q360Plugin p = plugin();
        // Before any login the test expects ret -2 with the error not_login.
        JSONObject r = exec(p, "{\"method\":\"get_user_info\"}");
        assertEquals(-2, r.getInt("ret"));
        assertEquals("not_login", r.getString("error"));
        JSONObject user = exec(p, "{\"method\":\"login\"}").getJSONObject("data");
        r = exec(p, "{\"method\":\"get_user_info\"}");
        assertEquals(0, r.getInt("ret"));
        assertEquals(user.toString(), r.getJSONObject("data").toString());
    }

    @Test
    public void setUserInfoHandsEachKeyToTheSdk() throws Exception {
        Q360Plugin p = plugin();
        assertEquals(0, exec(p, "{\"method\":\"set_user_info\",\"data\":{\"level\":3,\"zone\":\"z1\"}}").getInt("ret"));
        assertEquals(3, Matrix.lastEvent.get("level"));
        assertEquals("z1", Matrix.lastEvent.get("zone"));
        // A request without data is expected to get ret -2.
        assertEquals(-2, exec(p, "{\"method\":\"set_user_info\"}").getInt("ret"));
    }

    @Test
    public void exitGameStaysOnWhich0AndElseQuitsWithoutReply() throws Exception {
        Q360Plugin p = plugin();
        // Matrix's plain exit answer is which 0, which is expected to give ret -2 with cancel and
        // leave the activity running; which 1 finishes it and kills the process without a reply.
        JSONObject r = exec(p, "{\"method\":\"exit_game\"}");
        assertEquals(-2, r.getInt("ret"));
        assertEquals("cancel", r.getString("error"));
        assertFalse(activity.isFinishing());
        Matrix.answer = "{\"which\":1}";
        assertNull(exec(p, "{\"method\":\"exit_game\"}"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

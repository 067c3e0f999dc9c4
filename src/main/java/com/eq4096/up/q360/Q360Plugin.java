/*
 * Bridges a host app's JSON command protocol to the Matrix game-center SDK for login, payment,
 * user info, event stats and exiting the game. exec parses a request whose "method" selects a
 * branch, posts the work to the UI thread, and either launches an SDK screen or makes a blocking
 * HTTP call on a new thread to the configured api_url. Results come back through service_callback
 * as a copy of the request with "ret" set to 0 on success or -2 on failure. The instance shares
 * state across calls: setup_ok, which is mirrored into service.config as "360_init", the logged-in
 * user record eq_user, and mAccessToken. A pay request made before login runs login first.
 */
package com.eq4096.up.q360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.eq4096.up.core.Config;
import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.utils.Http;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Q360Plugin implements IPlugin {
    /**
     * User record returned by the server login endpoint; null means no login has completed in this
     * instance, which makes pay start a login first and makes login open the SDK screen.
     */
    JSONObject eq_user=null;
    String info;
    public Object reply;
    public JSONObject src;
    /**
     * Becomes 1 only when the SDK's init callback fires and 0 on init, failure or destroy;
     * onResume uses it to decide whether to retry setup.
     */
    int setup_ok=0;
    /**
     * Plugin options parsed from service.config "q360s_params" in init_sdk; it stays null until
     * then, and getPayIntent, getLoginIntent and exit_game all read it.
     */
    JSONObject config=null;
    /**
     * Set from the SDK login result; a non-empty value is what allows get_user_info to run.
     */
    protected String mAccessToken = null;
    /**
     * Reset to false after a login that was not cancelled; nothing else in this class reads it.
     */
    private boolean mIsInOffline = false;




    /**
     * Setup starts at construction; if UP.act is still null nothing happens, and onResume retries
     * later.
     */
    public Q360Plugin(){
        init();
    }

    /**
     * 判断用户是否取消登录
     *
     * @return true : 取消
     */
    boolean isCancelLogin(String data) {
        // Returns true only when the result parses and errno is -1 or absent, because optInt
        // defaults to -1. For example {} gives true, {"errno":0} gives false, and unparsable text
        // gives false because the exception is swallowed.
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno", -1);
            if (-1 == errno) {
                debug.out("isCancelLogin=="+data);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Throws if "q360s_params" is missing or is not valid JSON, and the caller in init then leaves
     * setup_ok at 0.
     */
    void init_sdk(Activity act) throws Exception {
        config=new JSONObject(service.config.getString("q360s_params"));
        CPCallBackMgr.MatrixCallBack callback = new CPCallBackMgr.MatrixCallBack() {
            public void execute(Context context, int functionCode, String functionParams) {
                try {
                    // Any SDK callback marks setup as done, whatever functionCode it carries, and
                    // publishes that in service.config.
                    setup_ok=1;
                    service.config.put("360_init",setup_ok);
                    boolean auto_login=config.optBoolean("auto_login",false);
                    // With auto_login on, login is sent through exec with UP.client as the reply
                    // target, so the result reaches the client without a request from the host.
                    if(auto_login){
                        JSONObject src=new JSONObject();
                        src.put("method","login");
                        exec(src.toString(),UP.client);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // SDK debug mode defaults to off when the option is absent.
        Matrix.setActivity(act, callback,config.optBoolean("debug",false));
    }

    /**
     * Throws JSONException when a required field is absent: data.price, item_name, fee_id,
     * callbackurl and appname, the top-level orderId, or eq_user's plat_id, access_token, username
     * and uid. exec's outer catch turns that exception into a -2 pay_result.
     */
    protected Intent getPayIntent(Activity act,JSONObject src) throws Exception{
        Bundle bundle = new Bundle();
        JSONObject data=src.getJSONObject("data");
        // screen_orientation defaults to true when "screen" is not configured.
        boolean isLandScape=config.optBoolean("screen",true);
        bundle.putBoolean("screen_orientation", isLandScape);
        // Falls back to the user record that login stored in service.config; getJSONObject throws
        // if none was stored.
        if(eq_user==null){
            debug.out("eeeeeeeeeeeeee userinfo == null");
            eq_user=service.config.getJSONObject("eq_user");
        }
        bundle.putString("qihoo_user_id",eq_user.getString("plat_id") );
        bundle.putString("access_token",eq_user.getString("access_token") );
        // The price is read as an int and sent as text, so 600 becomes "600".
        bundle.putString("amount", ""+data.getInt("price"));
        bundle.putString("product_name", data.getString("item_name"));
        bundle.putString("product_id", data.getString("fee_id"));
        bundle.putString("notify_uri",data.getString("callbackurl"));
        bundle.putString("app_name",data.getString("appname") );
        bundle.putString("app_user_name", eq_user.getString("username"));
        bundle.putString("app_user_id", eq_user.getString("uid"));
        // The same orderId fills both the extension field and the order id.
        bundle.putString("app_ext_1", src.getString("orderId"));
        bundle.putString("app_order_id",src.getString("orderId") );
        // 支付
        bundle.putInt("function_code", 1025);
        Intent intent = new Intent(act, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Every login option comes from config with a default, so an empty params object still yields
     * a complete intent.
     */
    private Intent getLoginIntent(Activity act) throws Exception{
        Intent intent = new Intent(act, ContainerActivity.class);
        boolean isLandScape=config.optBoolean("screen",true);
        intent.putExtra("screen_orientation", isLandScape);
        // 登录
        intent.putExtra("function_code", 257);
        boolean login_close_button=config.optBoolean("login_close_button",true);
        intent.putExtra("login_show_close_icon", login_close_button);



        // 是否支持离线登录模式
        boolean offline_mode=config.optBoolean("offline_mode",false);
        intent.putExtra("support_offline",offline_mode);
        // 是否显示自动登录的开关
        boolean switch_enable=config.optBoolean("login_switch_enable",true);
        intent.putExtra("show_autologin_switch", switch_enable);
        // 是否隐藏欢迎界面
        boolean hide_welcom=config.optBoolean("login_hide_welcom",false);
        intent.putExtra("hide_wellcom", hide_welcom);
        // 背景图: assets://file_name.png 取自assets目录，否则为文件路径
        String background=config.optString("login_background","");
        // An empty or missing login_background adds no background extra.
        if(!"".equals(background)){
            if(background.startsWith("assets://")) {
            String f = background.substring("assets://".length());
            intent.putExtra("ui_background_picture_in_assets", f);
            } else {
                String f=Config.getFile(act,background).getAbsolutePath();
                intent.putExtra("ui_background_pictrue", f);
            }
        }


        // 自动登录时不显示登录UI
        boolean login_noui=config.optBoolean("login_noui",false);
        intent.putExtra("autologin_noui", login_noui);

        // 自动登录失败时显示对话框
        boolean login_fail_show=config.optBoolean("login_fail_show",false);
        intent.putExtra("show_dlg_on_failed_autologin", login_fail_show);
        // 是否开启分享调试
        boolean debug_share=config.optBoolean("debug_share",false);
        intent.putExtra("social_share_debug", debug_share);
        return intent;
    }


    @Override
    public void init() {
        try {
            // The flag is cleared before init_sdk is posted, so it stays 0 until the SDK callback
            // actually fires.
            setup_ok=0;
            service.config.put("360_init",setup_ok);
            // Without an activity no setup is posted; onResume calls init again once UP.act is
            // set.
            if(UP.act!=null) {
                UP.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            init_sdk(UP.act);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the flag is reset, so the next onResume retries setup.
                            setup_ok=0;
                            try {
                                service.config.put("360_init",setup_ok);
                            } catch (Exception ee) {

                            }
                        }
                    }
                });
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityResult(String src, Object msg) {

    }

    @Override
    public void onNewIntent(String src, Object msg) {

    }

    @Override
    public void onDestroy(String src, Object msg)  {
        try {
            // Clearing the flag before Matrix.destroy lets a later onResume run setup again.
            setup_ok=0;
            service.config.put("360_init",setup_ok);
            Matrix.destroy(UP.act);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onPause(String src, Object msg) {
    }

    @Override
    public void onResume(String src, Object msg) {
        // Retries setup only while it has not completed and an activity exists.
        if (setup_ok == 0 && UP.act != null) {
            init();
        }
    }

    @Override
    public String getInfo() {
        // Builds the descriptor on each call and caches it in info; if building throws, the
        // previous info is returned, which is null on the first call.
        try {
            JSONObject json = new JSONObject();
            json.put("name", "Q360S");
            json.put("version", "0.0.1");
            JSONArray array = new JSONArray();
            array.put("pay");
            array.put("login");
            array.put("logout");
            array.put("exit_game");
            array.put("set_user_info");
            array.put("get_user_info");

            json.put("support", array);
            info = json.toString();
        } catch (Exception e) {

        }
        return info;
    }

    @Override
    public void exec(final String src_s, final Object reply) {
        // All dispatch runs on the UI thread because the branches launch SDK activities; login and
        // get_user_info move their network calls onto their own threads.
        UP.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject src = new JSONObject(src_s);
                    final Activity act=UP.act;
                    final String method=src.getString("method");
                    debug.out("360 exec="+src_s);
                    if("pay".equals(method)){
                        // With no user yet, login runs first with an inline callback; on
                        // success==0 exec is called again with the original request, and since
                        // login has now set eq_user that second call goes straight to payment.
                        if(eq_user==null){
                            // 未登录时先登录，成功后重新发起支付
                            JSONObject req=new JSONObject();
                            req.put("method","login");
                            exec(req.toString(), new callback_interface() {
                                @Override
                                public void callback_fun(Object result, int success) {
                                    try{
                                        if(success==0){
                                            exec(src_s,reply);
                                        }else{
                                            // A failed login answers the pay request as pay_result
                                            // with ret -2 and error "login_erro".
                                            JSONObject ret = new JSONObject(src_s);
                                            String method=ret.getString("method");
                                            if("pay".equals(method)){
                                                ret.put("method","pay_result");
                                            }
                                            ret.put("ret",-2);
                                            ret.put("error","login_erro");
                                            service_callback.callback(reply, ret.toString(), -2);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            // These reads throw if orderId or data is absent, sending the request
                            // to the outer catch before any intent is built.
                            src.getString("orderId");
                            src.getJSONObject("data");
                            Intent intent = getPayIntent(UP.act, src);
                            intent.putExtra("function_code", 1025);
                            debug.out("getPayIntent====" + intent);
                            Matrix.invokeActivity(act, intent, new IDispatcherCallback() {
                                @Override
                                public void onFinished(String data_s) {
                                    try {
                                        JSONObject data = new JSONObject(data_s);
                                        // optInt returns 0 when error_code is absent, so that case
                                        // takes the success branch.
                                        int errorCode = data.optInt("error_code");
                                        JSONObject ret = new JSONObject(src_s);
                                        // Only code 0 reports ret 0. Codes 1, -1 and -2 report -2,
                                        // and any other code reports -2 with error "relogin".
                                        // Every branch attaches the raw SDK result under
                                        // "360_data".
                                        switch (errorCode) {
                                            case 1: {
                                                ret.put("method", "pay_result");
                                                ret.put("ret", -2);
                                                ret.put("360_data", data);
                                                service_callback.callback(reply, ret.toString(), -2);
                                                break;
                                            }
                                            // 支付成功
                                            case 0: {
                                                ret.put("method", "pay_result");
                                                ret.put("ret", 0);
                                                ret.put("360_data", data);
                                                service_callback.callback(reply, ret.toString(), 0);
                                                break;
                                            }
                                            case -1: {
                                                ret.put("method", "pay_result");
                                                ret.put("ret", -2);
                                                ret.put("360_data", data);
                                                service_callback.callback(reply, ret.toString(), -2);
                                                break;
                                            }
                                            case -2: {
                                                ret.put("method", "pay_result");
                                                ret.put("ret", -2);
                                                ret.put("360_data", data);
                                                service_callback.callback(reply, ret.toString(), -2);
                                                break;
                                            }default:{
                                                ret.put("method", "pay_result");
                                                ret.put("ret", -2);
                                                ret.put("360_data", data);
                                                ret.put("error","relogin");
                                                service_callback.callback(reply, ret.toString(), -2);
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else if("login".equals(method)){
                        // A login that has already completed returns the cached user without
                        // showing the SDK screen.
                        if(eq_user!=null){
                            JSONObject ret=new JSONObject(src_s);
                            ret.put("data",eq_user);
                            ret.put("ret",0);
                            service_callback.callback(reply,ret.toString(),0);
                        }else{
                            Intent intent=getLoginIntent(UP.act);
                            Matrix.execute(act,intent,new IDispatcherCallback() {
                                @Override
                                public void onFinished(final String data) {
                                    // Http.http_post blocks, so the result is processed on a new
                                    // thread rather than on the SDK callback thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A cancelled login, as isCancelLogin decides, sends
                                                // no reply.
                                                if (!isCancelLogin(data)) {
                                                    mIsInOffline = false;
                                                    debug.out("clean user_info");
                                                    debug.out("360 onFinished");
                                                    JSONObject j_data = new JSONObject(data);
                                                    // Throws if the SDK result has no data.access_token;
                                                    // the catch below only prints the error.
                                                    mAccessToken = j_data.getJSONObject("data").getString("access_token");
                                                    if(!TextUtils.isEmpty(mAccessToken)){
                                                        JSONObject req=new JSONObject();
                                                        // The request carries the whole service.config and
                                                        // the full SDK login result under "accesstoken", not
                                                        // just the token string.
                                                        req.put("config",service.config);
                                                        req.put("op","360login");
                                                        req.put("accesstoken",j_data);
                                                        // The URL is built by plain concatenation, so
                                                        // api_url must already end with a path separator.
                                                        String url=service.config.getString("api_url")+"Q360S/login";
                                                        String s_userinfo=Http.http_post(url,req.toString());
                                                        debug.out("get response");
                                                        // An empty response body sends no reply.
                                                        if(!"".equals(s_userinfo)) {
                                                            JSONObject ret = new JSONObject(src_s);
                                                            JSONObject s_ret = new JSONObject(s_userinfo);
                                                            // Success needs ret equal to 0 and a data object;
                                                            // when ret is absent it reads as -1, which counts as
                                                            // failure.
                                                            if(s_ret.optInt("ret", -1)==0&&s_ret.has("data")) {
                                                                ret.put("ret", 0);
                                                                JSONObject user_data=s_ret.getJSONObject("data");
                                                                // getInt throws if the user's id is missing or not
                                                                // numeric, and then no reply is sent.
                                                                service.config.put("userId",user_data.getInt("id"));
                                                                service.config.put("login_plat","360");
                                                                ret.put("data",user_data);
                                                                debug.out("user_data received");
                                                                // The user is stored both in the field and in
                                                                // service.config, so getPayIntent can recover it if
                                                                // the field is null.
                                                                eq_user=user_data;
                                                                service.config.put("eq_user",user_data);
                                                                service_callback.callback(reply,ret.toString(),0);
                                                            }else{
                                                                ret.put("ret",-2);
                                                                service_callback.callback(reply,ret.toString(),-2);
                                                            }
                                                        }
                                                    } else {
                                                        JSONObject ret = new JSONObject(src_s);
                                                        ret.put("ret",-2);
                                                        service_callback.callback(reply, ret.toString(),-2);
                                                    }
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            });
                        }
                    }else if("get_user_info".equals(method)){
                        // A token only exists after a login in this instance, so a cached eq_user
                        // alone is not enough and the reply is "not_login".
                        if (!TextUtils.isEmpty(mAccessToken)) {
                            debug.out("get_user_info post=++++++++++++++=");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Same endpoint and op as login but without the
                                        // accesstoken entry, so the server has only service.config
                                        // to work from.
                                        JSONObject req=new JSONObject();
                                        req.put("config",service.config);
                                        req.put("op","360login");
                                        String url=service.config.getString("api_url")+"Q360S/login";
                                        debug.out("get_user_info post=++++++++++++++=");
                                        String s_userinfo = Http.http_post(url, req.toString());
                                        debug.out("get_user_info post");
                                        debug.out("get_user_info response");
                                        if (!"".equals(s_userinfo)) {
                                            JSONObject ret = new JSONObject(src_s);
                                            JSONObject s_ret = new JSONObject(s_userinfo);
                                            if(s_ret.optInt("ret",-1)==0){
                                                ret.put("ret",0);
                                                ret.put("data",s_ret.getJSONObject("data"));
                                                // Refreshes the in-memory user only; the copy in
                                                // service.config keeps the login-time record.
                                                eq_user=ret.getJSONObject("data");
                                                debug.out("user_info=2 received");
                                                service_callback.callback(reply, ret.toString(),0);
                                            }else{
                                                ret.put("ret",-2);
                                                service_callback.callback(reply, ret.toString(),-2);
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }else{
                            JSONObject ret = new JSONObject(src_s);
                            ret.put("ret",-2);
                            ret.put("error","not_login");
                            service_callback.callback(reply, ret.toString(),-2);
                        }
                    }else if("set_user_info".equals(method)){
                        JSONObject ret=new JSONObject(src_s);
                        ret.put("ret",0);
                        // A missing data object throws and is reported through the outer catch
                        // with ret -2.
                        JSONObject data=src.getJSONObject("data");
                        Iterator<String> keys=data.keys();
                        HashMap eventParams=new HashMap();
                        // Copies every top-level key of data into the map handed to
                        // Matrix.statEventInfo; nested objects are passed as they are.
                        while(keys.hasNext()){
                            String key=keys.next();
                            eventParams.put(key,data.get(key));
                        }
                        Matrix.statEventInfo(act, eventParams);
                        // Replies ret 0 right after handing the event to the SDK, without waiting
                        // for any SDK result.
                        service_callback.callback(reply, ret.toString(),0);
                    }else if("exit_game".equals(method)){
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("screen_orientation", config.optBoolean("screen", true));
                        // 退出
                        bundle.putInt("function_code", 2050);
                        Intent intent = new Intent(UP.act, ContainerActivity.class);
                        intent.putExtras(bundle);
                        Matrix.invokeActivity(UP.act, intent, new IDispatcherCallback(){
                            @Override
                            public void onFinished(String data) {
                                try{
                                    // which 0 reports a cancelled exit with ret -2. Any other
                                    // value, including a missing "which" that reads as -1,
                                    // finishes the activity and kills the process without
                                    // replying.
                                    JSONObject json = new JSONObject(data);
                                    int which = json.optInt("which", -1);
                                    JSONObject ret=new JSONObject(src_s);
                                    switch (which) {
                                        case 0:
                                            ret.put("ret",-2);
                                            ret.put("error","cancel");
                                            service_callback.callback(reply,ret.toString(),-2);
                                            break;
                                        default:
                                            UP.act.finish();
                                            Process.killProcess(Process.myPid());
                                            break;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    // A failure anywhere in dispatch answers with ret -2 and the exception text
                    // under "error"; pay requests are renamed pay_result so the caller sees the
                    // usual result method.
                    try{
                        e.printStackTrace();
                        JSONObject json = new JSONObject(src_s);
                        String method=json.getString("method");
                        if("pay".equals(method)){
                            json.put("method","pay_result");
                        }
                        json.put("ret",-2);
                        json.put("error",e.toString());
                        service_callback.callback(reply,json.toString(),-2);
                    }catch (Exception ee){

                    }
                }
            }
        });

    }

    /**
     * The JSONObject lifecycle overloads do nothing; lifecycle handling lives in the String
     * overloads above.
     */
    @Override
    public void onResume(JSONObject src, Object reply) {

    }

    @Override
    public void onPause(JSONObject src, Object reply) {

    }

    @Override
    public void onDestroy(JSONObject src, Object reply) {

    }
}

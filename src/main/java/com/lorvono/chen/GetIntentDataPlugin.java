/*
 * Cordova plugin action that gives the web layer a one-time login token and an optional target
 * page name, both read from the "config_app" shared preferences. Each value is overwritten with an
 * empty string right after it is read, so a later call will not see it again, even if this call
 * ends in an error.
 */
package com.lorvono.chen;

import com.SharedPreferencesUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 *   获取吊起应用携带的数据
 */
public class GetIntentDataPlugin extends CordovaPlugin {

    /**
     * @param action 方法名
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("getIntentData".equals(action)) {
            // When the activity or its intent is missing, the call fails before anything is read
            // or cleared, so the stored values stay for a later call.
            if (cordova == null || cordova.getActivity() == null || cordova.getActivity().getIntent() == null) {
                callbackContext.error("");
                return true;
            }

            // 取出登录token
            String loginToken = SharedPreferencesUtil.get(cordova.getActivity(), "config_app", "config_login_token");
            // 清除token
            SharedPreferencesUtil.set(cordova.getActivity(), "config_app", "config_login_token", "");

            //需转到的页面，统一使用name访问
            String jumpPageName = SharedPreferencesUtil.get(cordova.getActivity(), "config_app", "config_jump_page_name");
            //清除需转到的页面
            SharedPreferencesUtil.set(cordova.getActivity(), "config_app", "config_jump_page_name", "");

            // 返回数据
            final JSONArray returnArray = new JSONArray();
            // The token is always at index 0, so the caller gets either [token] or [token, page].
            returnArray.put(loginToken);
            // 直接返回给调用者
            if(loginToken!=null&&!loginToken.isEmpty()){
                if(jumpPageName!=null&&!jumpPageName.isEmpty()){
                    returnArray.put(jumpPageName);
                }

                callbackContext.success(returnArray);
                return true;
            }

            // This runs when the token is null or empty. The page name was already cleared above,
            // so it is lost.
            callbackContext.error("");
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

}

// Stand-in for the sign-in service, which is not part of this app: it asks the stand-in server
// (stubs/) for the tokens of a user name and stores what the screens read.
package com.tormerex.sohacare2020.signin;

import android.content.Context;

import com.google.gson.Gson;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.utils.Constant;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SignIn {
    /** Blocking; true when the server knows the user name. */
    public static boolean signIn(Context context, String username) {
        Request request = new Request.Builder().url(Constant.API_URL + "login")
                .post(new FormBody.Builder().add("username", username).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String json = response.body().string();
            JSONObject body = new JSONObject(json);
            if (!body.optString("status").equals("success")) {
                return false;
            }
            UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);
            PrefUtils.setString(context, "ACCESS_TOKEN", body.getString("access_token"));
            PrefUtils.setString(context, "SOAP_ACCESS_TOKEN", body.getString("soap_access_token"));
            PrefUtils.setObject(context, "USER_INFO", userInfo);
            Utils.isAdmin = userInfo.getData().is_admin;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

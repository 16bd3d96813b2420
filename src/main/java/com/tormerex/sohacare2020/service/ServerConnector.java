/*
 * Sends form and multipart POSTs to Constant.API_URL through one shared OkHttpClient and returns
 * the response body as text or JSON. callGM sends the soap token and chat app id and returns the
 * raw body. The two upload methods send a file with the stored access token and parse the answer.
 * Any local, network or parse failure becomes a fail object.
 */
package com.tormerex.sohacare2020.service;

import android.content.Context;

import com.tormerex.sohacare2020.utils.Constant;
import com.tormerex.sohacare2020.utils.PrefUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Blocking calls of the API server; run them off the main thread. They never throw. */
public class ServerConnector {
    /**
     * One client for every call, so its connection pool is reused across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** The server's JSON answer, or "" when the server can't be reached. */
    public static String callGM(String soapToken, String appIdChat) {
        try {
            return post("call_gm", new FormBody.Builder().add("soap_access_token", soapToken).add("app_id_chat", appIdChat).build());
        } catch (Exception e) {
            return "";
        }
    }

    /** {"status":"success","data":[url]} or {"status":"fail","message"}. */
    public static JSONObject uploadImageChat(Context context, String path) {
        return upload(context, "upload/image", path);
    }

    /** {"status":"success","url"} or {"status":"fail","message"}. */
    public static JSONObject uploadVideoChat(Context context, String path) {
        return upload(context, "upload/video", path);
    }

    private static JSONObject upload(Context context, String endpoint, String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                // Checked first: OkHttp would send a cut request on the pooled connection and spoil the next call.
                throw new FileNotFoundException(path);
            }
            // The MIME type comes from the extension, e.g. photo.png gives image/png; an unknown
            // extension sends application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file))
                    .addFormDataPart("access_token", PrefUtils.getString(context, "ACCESS_TOKEN"))
                    .build();
            // A body that is not a JSON object throws here and ends in the fail object below.
            return new JSONObject(post(endpoint, body));
        } catch (Exception e) {
            try {
                return new JSONObject().put("status", "fail").put("message", "Không thể tải tệp lên, vui lòng thử lại");
            } catch (Exception ignored) {
                // Last fallback: an empty object with no status key.
                return new JSONObject();
            }
        }
    }

    private static String post(String endpoint, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(Constant.API_URL + endpoint).post(body).build();
        // The body is read whole before try-with-resources closes the response; the HTTP status is
        // not checked, so an error status's body is returned as well.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}

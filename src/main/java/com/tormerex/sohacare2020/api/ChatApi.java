/*
 * Wraps four dev service calls so screens get a DataCallback instead of Retrofit types. Each
 * public method builds a Call from API and passes it to enqueue, together with a mapping from the
 * response body to the callback's result. The edit and delete calls read the access token from
 * preferences, while the schedule calls take it as an argument.
 */
package com.tormerex.sohacare2020.api;

import android.content.Context;

import com.tormerex.sohacare2020.DataCallback;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.utils.PrefUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Dev service calls of the admin chat; callbacks run on the main thread. */
public class ChatApi {
    private final Context context;
    /**
     * Built from the shared dev service Retrofit, so every ChatApi uses the same base URL and
     * main-thread callback executor.
     */
    private final API api = RetrofitClient.createDevService(API.class);

    public ChatApi(Context context) {
        this.context = context;
    }

    public void checkHasSchedule(String convId, String userId, String token, DataCallback<Boolean> callback) {
        // A null data field and false both reach onSuccess as false; only a success status with
        // data TRUE gives true.
        enqueue(api.checkHasSchedule(convId, userId, token), body -> Boolean.TRUE.equals(body.getData()), callback);
    }

    public void editMessage(String msgId, String text, DataCallback<DevServiceBaseResponse> callback) {
        enqueue(api.editMessage(msgId, text, PrefUtils.getString(context, "ACCESS_TOKEN")), body -> body, callback);
    }

    public void deleteMessage(String msgId, DataCallback<DevServiceBaseResponse> callback) {
        enqueue(api.deleteMessage(msgId, PrefUtils.getString(context, "ACCESS_TOKEN")), body -> body, callback);
    }

    public void scheduleMessage(String convId, String userId, String message, String type, long timeSeconds, String token,
                                DataCallback<DevServiceBaseResponse> callback) {
        enqueue(api.scheduleMessage(convId, userId, message, type, timeSeconds, token), body -> body, callback);
    }

    /**
     * Maps a successful body to the value onSuccess receives; the edit, delete and schedule calls
     * pass the body through unchanged.
     */
    private interface Result<B, R> {
        R of(B body);
    }

    /** Success status: onSuccess(result of the body); fail status or HTTP error: onFail(server message or ""). */
    private static <B extends DevServiceBaseResponse, R> void enqueue(Call<B> call, Result<B, R> result, DataCallback<R> callback) {
        call.enqueue(new Callback<B>() {
            @Override
            public void onResponse(Call<B> call, Response<B> response) {
                B body = response.body();
                if (body != null && "success".equals(body.getStatus())) {
                    callback.onSuccess(result.of(body));
                } else if (body != null) {
                    callback.onFail(body.getMessage() == null ? "" : body.getMessage());
                } else {
                    // Without a body, as with an HTTP error status, the message falls back to the
                    // message field of the error body.
                    callback.onFail(errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<B> call, Throwable t) {
                // Network and conversion failures carry no message, so callers get an empty
                // string.
                callback.onFail("");
            }
        });
    }

    private static String errorMessage(Response<?> response) {
        try {
            // A missing error body, non-JSON text or an I/O error all end in the catch, so this
            // yields an empty string instead of throwing inside the callback.
            return new JSONObject(response.errorBody().string()).optString("message", "");
        } catch (Exception e) {
            return "";
        }
    }
}

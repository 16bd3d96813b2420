/*
 * Builds one Retrofit per base URL (the main API and the dev service) lazily, under the class
 * lock, and creates service proxies from whichever one matches the getter.
 */
package com.tormerex.sohacare2020.api;

import android.os.Handler;
import android.os.Looper;

import com.tormerex.sohacare2020.utils.Constant;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit api;
    private static Retrofit devService;

    public static synchronized <T> T create(Class<T> service) {
        if (api == null) {
            api = build(Constant.API_URL);
        }
        return api.create(service);
    }

    public static synchronized <T> T createDevService(Class<T> service) {
        if (devService == null) {
            devService = build(Constant.DEV_SERVICE_URL);
        }
        return devService.create(service);
    }

    // Callbacks run on the main thread; named here because Retrofit only does so by itself on a Dalvik VM.
    private static Retrofit build(String baseUrl) {
        // Posting every callback to a main-looper Handler lets callers touch views directly from
        // onResponse and onFailure.
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post).build();
    }
}

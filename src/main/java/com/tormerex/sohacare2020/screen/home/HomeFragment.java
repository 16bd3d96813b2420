/*
 * Shows the home tab. When the view is created, it reads the stored "USER_INFO" object for the
 * name and avatar URL and registers itself with the hosting SohaActivity to receive notifications.
 * updateAvt downloads the avatar asynchronously with OkHttp and posts the image to the main
 * thread, guarded by the view tag. getPoint is public and fetches the user's points into tv_point,
 * keeping silent on any failure. Each incoming notification replaces the text of tv_notification.
 */
package com.tormerex.sohacare2020.screen.home;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.mqtt.notification.NotificationModel;
import com.tormerex.sohacare2020.screen.SohaActivity;
import com.tormerex.sohacare2020.shcinterface.OnNotificationListener;
import com.tormerex.sohacare2020.utils.PrefUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Home tab: the user's name, avatar and points, and the latest notification. */
public class HomeFragment extends Fragment implements OnNotificationListener {
    private ImageView imgAvatar;
    private TextView tvPoint;
    private TextView tvNotification;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        imgAvatar = view.findViewById(R.id.img_avatar);
        tvPoint = view.findViewById(R.id.tv_point);
        tvNotification = view.findViewById(R.id.tv_notification);
        // A "USER_INFO" object must already be stored, because its data is read without a check.
        UserInfo userInfo = PrefUtils.getObject(requireContext(), "USER_INFO", UserInfo.class);
        ((TextView) view.findViewById(R.id.tv_name)).setText(userInfo.getData().name);
        updateAvt(userInfo.getData().getAvatar());
        ((SohaActivity) requireActivity()).setOnNotificationListener(this);
    }

    public void getPoint() {
        RetrofitClient.create(API.class).getPoint(PrefUtils.getString(requireContext(), "ACCESS_TOKEN"))
                .enqueue(new Callback<DevServiceBaseResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<DevServiceBaseResponse<JsonObject>> call, Response<DevServiceBaseResponse<JsonObject>> response) {
                // A reply that is not "success", or one that arrives after the fragment is
                // detached, changes nothing.
                if (isAdded() && response.body() != null && "success".equals(response.body().getStatus())) {
                    // The "point" field is read as a string and passed into the R.string.point
                    // format.
                    tvPoint.setText(getString(R.string.point, response.body().getData().get("point").getAsString()));
                }
            }

            @Override
            public void onFailure(Call<DevServiceBaseResponse<JsonObject>> call, Throwable t) {
            }
        });
    }

    /** Shows the avatar at this url; the placeholder stays when it can't be loaded. */
    public void updateAvt(String url) {
        // The tag marks the wanted url, so that when several calls overlap, only the newest one's
        // download is applied.
        imgAvatar.setTag(url);
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                // The body is read before the status check. For a non-2xx status the bytes are
                // simply dropped, and the current image stays.
                if (response.isSuccessful()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (url.equals(imgAvatar.getTag())) {
                            imgAvatar.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                    });
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }
        });
    }

    @Override
    public void onNotificationReceiver(NotificationModel model) {
        // data is a Double for some notification types, so String.valueOf shows 12 as "12.0"; a
        // null data shows as "null".
        tvNotification.setText(String.valueOf(model.data));
    }
}

/*
 * Shows the signed-in user's name, email and id on the account tab, fetched once the views are
 * bound and again on each reload call. reload lays the tab's mask over the content and sends the
 * user-info request with the stored access token. The mask clears on any answer or failure.
 * setMask keeps the bottom bar's overlay in step through the hosting SohaActivity. The view fields
 * are set in onViewCreated, so reload must not run before it.
 */
package com.tormerex.sohacare2020.screen.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.screen.SohaActivity;
import com.tormerex.sohacare2020.utils.PrefUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Account tab: the signed-in user's info, masked while it loads. */
public class InformationAccountFragment extends Fragment {
    public static final String TAG = "InformationAccountFragment";
    private View mask;
    private TextView tvName;
    private TextView tvEmail;
    private TextView tvId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mask = view.findViewById(R.id.mask);
        tvName = view.findViewById(R.id.tv_name);
        tvEmail = view.findViewById(R.id.tv_email);
        tvId = view.findViewById(R.id.tv_id);
        reload();
    }

    public void reload() {
        setMask(View.VISIBLE);
        // A missing token reads as an empty string from PrefUtils, and the request is still sent.
        RetrofitClient.create(API.class).getUserInfo("YOUR_APP_KEY", PrefUtils.getString(requireContext(), "ACCESS_TOKEN"))
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    UserInfo userInfo = new Gson().fromJson(response.body().string(), UserInfo.class);
                    // isAdded guards getString and the views once the fragment has left its
                    // activity; any other status leaves the previous text in place.
                    if (isAdded() && "success".equals(userInfo.status)) {
                        tvName.setText(userInfo.getData().name);
                        tvEmail.setText(userInfo.getData().email);
                        tvId.setText(getString(R.string.user_id, userInfo.getData().getId()));
                    }
                } catch (Exception e) {
                }
                // Reached after a parse or view exception too, so the mask clears on every answer.
                setMask(View.GONE);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                setMask(View.GONE);
            }
        });
    }

    /** The bar follows while this tab shows; the end of a load clears the bar's mask even if another tab shows. */
    private void setMask(int visibility) {
        mask.setVisibility(visibility);
        // Example: a load starts while this tab shows, the user switches tabs, then the answer
        // sets GONE, and the bar's overlay still clears; a VISIBLE set while hidden leaves the bar
        // alone.
        if (isAdded() && (!isHidden() || visibility == View.GONE)) {
            checkMask();
        }
    }

    /** The bar shows its mask while this tab shows its own. */
    public void checkMask() {
        ((SohaActivity) requireActivity()).showMask(mask.getVisibility() == View.VISIBLE);
    }
}

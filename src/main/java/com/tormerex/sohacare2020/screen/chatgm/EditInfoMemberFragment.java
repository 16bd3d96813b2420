/*
 * Edits a member's nickname within one conversation. setMemberInfoModel must be called before the
 * view is created, because onCreateView reads the model's name and nickName. Save sends the
 * conversation id, the typed nickname and the stored access token. On success it updates the model
 * and any tv_nickname on screen, shows a toast and removes this fragment from its parent manager.
 * Both callbacks first check isAdded, since the reply can arrive after the fragment has gone.
 */
package com.tormerex.sohacare2020.screen.chatgm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.mqtt.member.model.MemberInfoModel;
import com.tormerex.sohacare2020.utils.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Panel that edits a member's nickname in one conversation; the server then pushes the change. */
public class EditInfoMemberFragment extends Fragment {
    private MemberInfoModel memberInfoModel;

    public void setMemberInfoModel(MemberInfoModel memberInfoModel) {
        this.memberInfoModel = memberInfoModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info_member, container, false);
        ((TextView) view.findViewById(R.id.tv_name)).setText(memberInfoModel.name);
        EditText edNickname = view.findViewById(R.id.ed_nickname);
        edNickname.setText(memberInfoModel.nickName);
        // The nickname is sent exactly as typed; it is not trimmed and may be empty.
        view.findViewById(R.id.btn_save).setOnClickListener(v -> save(edNickname.getText().toString()));
        return view;
    }

    private void save(String nickName) {
        String token = PrefUtils.getString(requireContext(), "ACCESS_TOKEN");
        RetrofitClient.createDevService(API.class).changeNickname(memberInfoModel.conversationId, nickName, token)
                .enqueue(new Callback<DevServiceBaseResponse>() {
                    @Override
                    public void onResponse(Call<DevServiceBaseResponse> call, Response<DevServiceBaseResponse> response) {
                        // After removal, requireContext, requireActivity and getString would
                        // throw, so a late reply is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        DevServiceBaseResponse body = response.body();
                        if (body != null && "success".equals(body.getStatus())) {
                            // Changing the shared model means other views bound to this object see
                            // the new nickname when they read it again.
                            memberInfoModel.nickName = nickName;
                            // The admin's info panel below, where it is open, shows it too.
                            TextView tvNickname = requireActivity().findViewById(R.id.tv_nickname);
                            if (tvNickname != null) {
                                tvNickname.setText(nickName);
                            }
                            Toast.makeText(getContext(), getString(R.string.save_nickname_success), Toast.LENGTH_SHORT).show();
                            // Removal is committed only on success; on a failure the panel stays
                            // open so the user can retry.
                            getParentFragmentManager().beginTransaction().remove(EditInfoMemberFragment.this).commit();
                        } else {
                            Toast.makeText(getContext(), body != null ? body.getMessage() : getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DevServiceBaseResponse> call, Throwable t) {
                        if (isAdded()) {
                            Toast.makeText(getContext(), getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}

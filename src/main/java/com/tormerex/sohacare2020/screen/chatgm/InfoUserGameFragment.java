/*
 * Loads and shows the user and game of the conversation set through setConversationModel, which
 * must be called before the view is created. Each time the view is created, a member-info request
 * starts with the stored access token. A "success" reply stores the returned model, fills name,
 * nickname and game, and shows the edit button. The button hands that model to the hosting
 * ChatAdminActivity. Every other outcome shows a toast, but only while the fragment is attached.
 */
package com.tormerex.sohacare2020.screen.chatgm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.member.model.MemberInfoModel;
import com.tormerex.sohacare2020.screen.chat.ChatAdminActivity;
import com.tormerex.sohacare2020.utils.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The user and game of a GM chat, loaded from the server; the edit button opens the nickname editor. */
public class InfoUserGameFragment extends Fragment {
    private int requestFrom;
    private ConversationModel conversationModel;
    private MemberInfoModel memberInfoModel;

    public void setRequestFrom(int requestFrom) {
        this.requestFrom = requestFrom;
    }

    public void setConversationModel(ConversationModel conversationModel) {
        this.conversationModel = conversationModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_user_game, container, false);
        View btnEdit = view.findViewById(R.id.btn_edit);
        // The host must be ChatAdminActivity, or this cast fails when the button is tapped.
        btnEdit.setOnClickListener(v -> ((ChatAdminActivity) getActivity()).openEditMemberFragment(memberInfoModel));
        // The request starts from onCreateView, so a recreated view fetches again. The view
        // captured by the callback is the one being returned here.
        RetrofitClient.createDevService(API.class).getMemberInfo(conversationModel.id, PrefUtils.getString(requireContext(), "ACCESS_TOKEN"))
                .enqueue(new Callback<DevServiceBaseResponse<MemberInfoModel>>() {
                    @Override
                    public void onResponse(Call<DevServiceBaseResponse<MemberInfoModel>> call, Response<DevServiceBaseResponse<MemberInfoModel>> response) {
                        if (!isAdded()) {
                            return;
                        }
                        DevServiceBaseResponse<MemberInfoModel> body = response.body();
                        if (body != null && "success".equals(body.getStatus())) {
                            memberInfoModel = body.getData();
                            ((TextView) view.findViewById(R.id.tv_name)).setText(memberInfoModel.name);
                            ((TextView) view.findViewById(R.id.tv_nickname)).setText(memberInfoModel.nickName);
                            ((TextView) view.findViewById(R.id.tv_game)).setText(memberInfoModel.game_name);
                            // The edit button is made visible only here, at the point where
                            // memberInfoModel has just been set.
                            btnEdit.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getContext(), body != null ? body.getMessage() : getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DevServiceBaseResponse<MemberInfoModel>> call, Throwable t) {
                        if (isAdded()) {
                            Toast.makeText(getContext(), getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        return view;
    }
}

/*
 * Lists a user's pending scheduled messages in one conversation. setConversationID and setUserID
 * must be called before the view is created, because the fetch in onCreateView uses them. A
 * successful fetch replaces the whole list. Tapping delete only sends the request: the row stays
 * until the outside code calls checkDeleteSchedule, and new entries arrive the same way through
 * addSchedule. Errors become toasts, and only while the fragment is attached.
 */
package com.tormerex.sohacare2020.screen.pending_message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.model.chat.ScheduleMessageModel;
import com.tormerex.sohacare2020.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The user's pending schedules of a conversation; a delete asks the server, whose event removes the row. */
public class ScheduleMessageFragment extends Fragment {
    private String conversationID;
    private String userID;
    /**
     * Outlives the view, as the adapter does, so addSchedule and checkDeleteSchedule can change it
     * even while no view exists.
     */
    private final List<ScheduleMessageModel> schedules = new ArrayList<>();
    /**
     * Created together with the fragment rather than in onCreateView, so a recreated view reuses
     * the same adapter and list.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ScheduleMessageModel model = schedules.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_message)).setText(model.message);
            ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(model.time * 1000)));
            holder.itemView.findViewById(R.id.btn_delete).setOnClickListener(v -> deleteSchedule(model));
        }

        @Override
        public int getItemCount() {
            return schedules.size();
        }
    };

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Appends without checking for an existing entry with the same id, so a repeated event adds a
     * second row.
     */
    public void addSchedule(ScheduleMessageModel model) {
        schedules.add(model);
        adapter.notifyDataSetChanged();
    }

    /** Removes the schedule with that id; true while schedules remain. */
    public boolean checkDeleteSchedule(ScheduleMessageModel model) {
        // Removes only the first entry whose id matches. The return value does not depend on a
        // match: with two schedules, deleting one gives true, and with one it gives false.
        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).id.equals(model.id)) {
                schedules.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        return !schedules.isEmpty();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_message, container, false);
        RecyclerView reSchedule = view.findViewById(R.id.re_schedule);
        reSchedule.setLayoutManager(new LinearLayoutManager(getContext()));
        reSchedule.setAdapter(adapter);
        RetrofitClient.createDevService(API.class).getSchedules(conversationID, userID, token())
                .enqueue(new Callback<DevServiceBaseResponse<List<ScheduleMessageModel>>>() {
                    @Override
                    public void onResponse(Call<DevServiceBaseResponse<List<ScheduleMessageModel>>> call, Response<DevServiceBaseResponse<List<ScheduleMessageModel>>> response) {
                        DevServiceBaseResponse<List<ScheduleMessageModel>> body = response.body();
                        if (isAdded() && body != null && "success".equals(body.getStatus())) {
                            // The list is cleared first, so entries added through addSchedule
                            // before this reply arrived are replaced by the server's list.
                            schedules.clear();
                            schedules.addAll(body.getData());
                            adapter.notifyDataSetChanged();
                        } else {
                            // This else branch also covers a success reply that arrives after
                            // detach, and showError then does nothing.
                            showError(body != null ? body.getMessage() : null);
                        }
                    }

                    @Override
                    public void onFailure(Call<DevServiceBaseResponse<List<ScheduleMessageModel>>> call, Throwable t) {
                        showError(null);
                    }
                });
        return view;
    }

    private void deleteSchedule(ScheduleMessageModel model) {
        RetrofitClient.createDevService(API.class).deleteSchedule(model.id, token()).enqueue(new Callback<DevServiceBaseResponse>() {
            @Override
            public void onResponse(Call<DevServiceBaseResponse> call, Response<DevServiceBaseResponse> response) {
                DevServiceBaseResponse body = response.body();
                // A success does nothing here on purpose; the row is removed later, when
                // checkDeleteSchedule is called.
                if (body == null || !"success".equals(body.getStatus())) {
                    showError(body != null ? body.getMessage() : null);
                }
            }

            @Override
            public void onFailure(Call<DevServiceBaseResponse> call, Throwable t) {
                showError(null);
            }
        });
    }

    private String token() {
        // requireContext throws when the fragment is detached, so this must only run while the
        // fragment is attached.
        return PrefUtils.getString(requireContext(), "ACCESS_TOKEN");
    }

    private void showError(String message) {
        if (isAdded()) {
            // A null message falls back to the generic connection-error string.
            Toast.makeText(getContext(), message != null ? message : getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
        }
    }
}

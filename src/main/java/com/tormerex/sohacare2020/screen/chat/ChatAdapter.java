/*
 * Binds a list of chat messages into rows, placing each row right or left by whether it counts as
 * the user's own, colouring its bubble, and showing either the text or a thumbnail with a play
 * marker for videos. Callers change the rows through the add, insert, delete and edit methods.
 * Each of these changes the shared list in place and then notifies the RecyclerView. setUserId and
 * setOnMessageListener should be called before rows are bound and tapped, because binding reads
 * userId and the click handlers call the listener directly. The static loadImage is also used by
 * the preview screens, and the "media_" + id transition name ties a thumbnail to its preview view.
 */
package com.tormerex.sohacare2020.screen.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Rows of a chat: own messages on the right, others on the left; photos and videos as thumbnails. */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    public interface OnMessageListener {
        void onLongPress(MessageModel messageModel);

        /** imageView is the tapped thumbnail, null for a tap on a text row. */
        void onMessageClick(MessageModel messageModel, ImageView imageView);
    }

    /**
     * Held by reference, not copied: getList hands out this same object, and setData adopts the
     * caller's list. The add and clear methods change it in place, so any list passed in must be
     * modifiable.
     */
    private List<MessageModel> list;
    /**
     * Only the value "GM" matters: in that mode, a non-admin user sees every message with is_gm ==
     * 0 as their own.
     */
    private final String mode;
    /**
     * While this is null, only the GM rule in onBindViewHolder can mark a row as the user's own.
     */
    private String userId;
    /**
     * Id of the row to draw in the accent colour; it is set and later cleared by animationMessage.
     */
    private String highlightId;
    private OnMessageListener listener;

    public ChatAdapter(List<MessageModel> list, String mode) {
        this.list = list;
        this.mode = mode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.listener = listener;
    }

    public List<MessageModel> getList() {
        return list;
    }

    /**
     * Swaps in the caller's list itself, so later changes the caller makes to that list show up
     * here once the adapter is notified.
     */
    public void setData(List<MessageModel> data) {
        list = data;
        notifyDataSetChanged();
    }

    public void addData(List<MessageModel> data) {
        list.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Inserts the batch ahead of the current rows, keeping the batch's own order. Every position
     * shifts, so all rows are rebound.
     */
    public void addDataPre(List<MessageModel> data) {
        list.addAll(0, data);
        notifyDataSetChanged();
    }

    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and announces just that one position: a list of 5 becomes 6, and position
     * 5 is reported as inserted.
     */
    public void insertNewMessage(MessageModel model) {
        list.add(model);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * Removes only the first row whose id matches, then stops; an unknown id changes nothing. Each
     * row's id must be non-null, because equals is called on it.
     */
    public void deleteMess(String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Unlike deleteMess, this does not stop at the first match: every row with that id gets the
     * new text and is redrawn.
     */
    public void updateEditMessage(String id, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(id)) {
                list.get(i).message = text;
                notifyItemChanged(i);
            }
        }
    }

    public void updateEditMessage(MessageModel model, String text) {
        updateEditMessage(model.id, text);
    }

    /** Highlights the row of that message for a moment. */
    public void animationMessage(String id) {
        // The highlight takes effect on the next full rebind. A main-looper Handler clears it 1500
        // ms later and rebinds again, so the row flashes for about 1.5 seconds.
        highlightId = id;
        notifyDataSetChanged();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            highlightId = null;
            notifyDataSetChanged();
        }, 1500);
    }

    /**
     * Formats epoch milliseconds in the device's default time zone and locale, for example 14:05
     * 03/07/2021 as hour:minute day/month/year.
     */
    public String convertLongToDateTime(long ms) {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(ms));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MessageModel m = list.get(position);
        // A row counts as the user's own either when its user_id equals userId, or in "GM" mode
        // when the user is not an admin and the message has is_gm == 0. So for a non-admin in a GM
        // chat, every non-GM message sits on the right.
        boolean mine = (userId != null && userId.equals(m.user_id))
                || (mode.equals("GM") && !Utils.isAdmin && m.is_gm == 0);
        holder.root.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        // The highlight colour takes precedence over the own/other colour. A row with a null id is
        // never highlighted.
        holder.bubble.setBackgroundResource(m.id != null && m.id.equals(highlightId) ? R.color.accent
                : mine ? R.color.bubble_mine : R.color.bubble_other);
        holder.time.setText(convertLongToDateTime(m.create_time));
        // type must be non-null. Only "photo" and "video" are treated as media; any other type is
        // shown as text.
        boolean media = m.type.equals("photo") || m.type.equals("video");
        holder.message.setVisibility(media ? View.GONE : View.VISIBLE);
        holder.image.setVisibility(media ? View.VISIBLE : View.GONE);
        holder.play.setVisibility(m.type.equals("video") ? View.VISIBLE : View.GONE);
        holder.message.setText(m.message);
        // Holders are recycled, so the old bitmap is cleared before the new download could show a
        // previous message's picture.
        holder.image.setImageDrawable(null);
        holder.image.setTransitionName("media_" + m.id);
        if (media) {
            // For a video the thumbnail URL is in thumb; for a photo the message field itself
            // holds the picture URL.
            loadImage(holder.image, m.type.equals("video") ? m.thumb : m.message);
        }
        // For text rows the listener gets null instead of the image view.
        holder.bubble.setOnClickListener(v -> listener.onMessageClick(m, media ? holder.image : null));
        holder.bubble.setOnLongClickListener(v -> {
            listener.onLongPress(m);
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        });
    }

    /** Shows the picture at url in the view, downloaded off the main thread. */
    public static void loadImage(ImageView view, String url) {
        // The tag is set before the empty check, even for a null or empty url. That way a download
        // still running for a previous url fails the tag comparison and is discarded.
        view.setTag(url);
        if (url == null || url.isEmpty()) {
            return;
        }
        // Each call starts a new thread and fetches again; nothing is cached. Any failure is only
        // printed, and the view is left as it was.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                connection.disconnect();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The bitmap is set on the main thread, and only if it decoded and the view
                    // still wants this url, so a recycled row never receives another message's
                    // picture.
                    if (bitmap != null && url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static class Holder extends RecyclerView.ViewHolder {
        LinearLayout root;
        View bubble;
        TextView message;
        ImageView image;
        TextView play;
        TextView time;

        Holder(View view) {
            super(view);
            // The item_chat root must be a LinearLayout, because setGravity on it is what moves
            // the row left or right.
            root = (LinearLayout) view;
            bubble = view.findViewById(R.id.ll_bubble);
            message = view.findViewById(R.id.tv_message);
            image = view.findViewById(R.id.img_media);
            play = view.findViewById(R.id.tv_play);
            time = view.findViewById(R.id.tv_time);
        }
    }
}

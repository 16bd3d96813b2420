/*
 * A LinearLayoutManager that passes context, orientation and reverseLayout straight to its parent
 * and adds no behaviour of its own.
 */
package com.tormerex.sohacare2020.screen.chat.search;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Layout manager of the chat list. */
public class RecyclerViewManager extends LinearLayoutManager {
    public RecyclerViewManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}

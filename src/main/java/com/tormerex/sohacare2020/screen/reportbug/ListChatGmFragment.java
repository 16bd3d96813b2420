package com.tormerex.sohacare2020.screen.reportbug;

import androidx.fragment.app.Fragment;

/** The support chat list of the report tab; it opens the chat screens. */
public class ListChatGmFragment extends Fragment {
    /** Extra carrying the ConversationModel that a chat screen opens. */
    public static final String CONVERSATION_MODEL = "conversation_model";
}

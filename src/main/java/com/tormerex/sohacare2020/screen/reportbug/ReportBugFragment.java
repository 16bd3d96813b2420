/*
 * Report tab whose only control asks the hosting SohaActivity to load the support conversation
 * list as a sub-fragment tagged ListChatGmFragment.TAG.
 */
package com.tormerex.sohacare2020.screen.reportbug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.screen.SohaActivity;

/** Report tab: opens the support chat list. */
public class ReportBugFragment extends Fragment {
    public static final String TAG = "ReportBugFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_bug, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each tap builds a new list instance; the cast means this tab works only inside
        // SohaActivity, and any other host throws ClassCastException.
        view.findViewById(R.id.btn_chat_gm).setOnClickListener(v ->
                ((SohaActivity) requireActivity()).loadSubFragment(new ListChatGmFragment(), ListChatGmFragment.TAG));
    }

    /** This tab shows no mask of its own, so the bar shows none. */
    public void checkMask() {
        ((SohaActivity) requireActivity()).showMask(false);
    }
}

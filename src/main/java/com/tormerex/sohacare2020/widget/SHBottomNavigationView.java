package com.tormerex.sohacare2020.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The bottom bar of the main screen; showMask lays a dim overlay over it. */
public class SHBottomNavigationView extends BottomNavigationView {

    public SHBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showMask(Boolean show) {
        setForeground(show ? new ColorDrawable(0x80000000) : null);
    }
}

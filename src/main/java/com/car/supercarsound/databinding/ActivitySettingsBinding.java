/*
 * Gives the settings screen typed handles to its back button and about item. inflate builds the
 * activity_settings tree and passes the root to bind. bind looks up both ids, throws naming the
 * first one it cannot find, and casts the root to LinearLayout.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Typed handles for the settings layout. bind checks both views, so neither field is null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageButton btnBack;
    public final TextView itemAbout;

    private ActivitySettingsBinding(LinearLayout rootView, ImageButton btnBack, TextView itemAbout) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.itemAbout = itemAbout;
    }

    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_settings, parent, false);
        // parent only supplies layout params during inflation. Attaching happens here, so the
        // returned binding always wraps the layout root.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivitySettingsBinding bind(View view) {
        ImageButton btnBack = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnBack);
        TextView itemAbout = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.itemAbout);

        if (btnBack == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnBack));
        if (itemAbout == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.itemAbout));

        // A layout whose top view is not a LinearLayout fails here with ClassCastException.
        return new ActivitySettingsBinding((LinearLayout) view, btnBack, itemAbout);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }
}

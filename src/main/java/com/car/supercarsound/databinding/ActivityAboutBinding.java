/*
 * Inflates or wraps the about-screen layout and exposes its back button as a typed field, with
 * getRoot returning the LinearLayout at the top of that layout. Both inflate overloads end in
 * bind, the only place where the child lookup and the required-view check happen.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityAboutBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageButton btnBack;

    private ActivityAboutBinding(LinearLayout rootView, ImageButton btnBack) {
        this.rootView = rootView;
        this.btnBack = btnBack;
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only so the root gets layout params from it. Attaching
     * happens afterwards through addView, and only when attachToParent is set.
     */
    public static ActivityAboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_about, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityAboutBinding bind(View view) {
        ImageButton btnBack = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnBack);
        if (btnBack == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnBack));
        return new ActivityAboutBinding((LinearLayout) view, btnBack);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}

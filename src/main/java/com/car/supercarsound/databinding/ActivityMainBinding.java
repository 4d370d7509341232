/*
 * Gives the car list screen typed handles to its settings button, car list and tab bar in place of
 * repeated id lookups. inflate builds the activity_main tree and hands its root to bind. bind
 * finds each child by id and fails with the resource name of the first one it cannot find. It
 * casts the root itself to LinearLayout, so the layout's top view has to be one. getRoot returns
 * that root for setContentView.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

/**
 * Typed handles for the car list layout. bind checks every view, so all three fields are non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialButton btnSettings;
    public final RecyclerView rvCars;
    public final LinearLayout tabBar;

    private ActivityMainBinding(LinearLayout rootView, MaterialButton btnSettings,
        RecyclerView rvCars, LinearLayout tabBar) {
        this.rootView = rootView;
        this.btnSettings = btnSettings;
        this.rvCars = rvCars;
        this.tabBar = tabBar;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent with false lets the root take layout params from parent without being
     * attached. Attaching is done here instead, so bind still receives the layout root rather than
     * parent. A null parent with attachToParent true would throw at addView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityMainBinding bind(View view) {
        MaterialButton btnSettings = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnSettings);
        RecyclerView rvCars = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.rvCars);
        LinearLayout tabBar = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tabBar);

        // The checks run in field order, so when several views are absent the message names
        // btnSettings first.
        if (btnSettings == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnSettings));
        if (rvCars == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.rvCars));
        if (tabBar == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tabBar));

        return new ActivityMainBinding((LinearLayout) view, btnSettings, rvCars, tabBar);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }
}

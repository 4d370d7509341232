/*
 * Gives the drive screen typed access to its controls: the start, stop and back buttons, the
 * speed, RPM, data-source and car-name text, a TachometerView, a progress bar and three
 * LinearLayout panels. Inflating the drive layout and passing in an already inflated view both
 * lead to bind. bind finds the twelve IDs, throws NullPointerException naming the first absent
 * one, and casts the root to ConstraintLayout. An instance is built only after bind succeeds, so
 * every field is non-null.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.car.supercarsound.view.TachometerView;
import com.google.android.material.button.MaterialButton;

/**
 * Holds only view references and no other state, and each instance is tied to the one view tree it
 * was bound from.
 */
public final class ActivityDriveModelBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageButton btnBack;
    public final MaterialButton btnStart;
    public final MaterialButton btnStop;
    public final TextView tvSpeed;
    public final TextView tvRpm;
    public final TextView tvDataSource;
    public final TextView tvCarName;
    /**
     * Typed as the app's own TachometerView, so the layout must declare that class for this ID.
     * bind assigns the lookup result to this type, and any other view class under this ID fails
     * with ClassCastException.
     */
    public final TachometerView tachometer;
    public final LinearLayout controlPanel;
    public final LinearLayout topBar;
    public final ProgressBar progressBar;
    public final LinearLayout speedPanel;

    /**
     * Reachable only through bind, after the null checks have passed for all twelve views.
     */
    private ActivityDriveModelBinding(ConstraintLayout rootView, ImageButton btnBack,
        MaterialButton btnStart, MaterialButton btnStop, TextView tvSpeed, TextView tvRpm,
        TextView tvDataSource, TextView tvCarName,
        TachometerView tachometer, LinearLayout controlPanel,
        LinearLayout topBar, ProgressBar progressBar, LinearLayout speedPanel) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.tvSpeed = tvSpeed;
        this.tvRpm = tvRpm;
        this.tvDataSource = tvDataSource;
        this.tvCarName = tvCarName;
        this.tachometer = tachometer;
        this.controlPanel = controlPanel;
        this.topBar = topBar;
        this.progressBar = progressBar;
        this.speedPanel = speedPanel;
    }

    /**
     * Same as calling the three-argument form with a null parent and false, so no layout params
     * come from a parent and nothing is attached.
     */
    public static ActivityDriveModelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches the root itself, because attachToRoot true would make it return
     * the parent instead. Attaching, when requested, is a separate addView, so bind still receives
     * the root of the drive layout.
     */
    public static ActivityDriveModelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_drive_model, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * All lookups happen before any check. Each search runs among the children of the given view,
     * and each result is cast to its declared field type on assignment.
     */
    public static ActivityDriveModelBinding bind(View view) {
        ImageButton btnBack = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnBack);
        MaterialButton btnStart = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnStart);
        MaterialButton btnStop = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnStop);
        TextView tvSpeed = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvSpeed);
        TextView tvRpm = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvRpm);
        TextView tvDataSource = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvDataSource);
        TextView tvCarName = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvCarName);
        TachometerView tachometer = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tachometer);
        LinearLayout controlPanel = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.controlPanel);
        LinearLayout topBar = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.topBar);
        ProgressBar progressBar = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.progressBar);
        LinearLayout speedPanel = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.speedPanel);

        // Every view is required; the first missing one is reported
        if (btnBack == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnBack));
        // Checks follow alphabetical ID order, not the lookup order above. If tachometer and
        // tvSpeed are both missing, the message names tachometer, and a missing btnBack is always
        // reported before anything else.
        if (btnStart == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnStart));
        if (btnStop == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnStop));
        if (controlPanel == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.controlPanel));
        if (progressBar == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.progressBar));
        if (speedPanel == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.speedPanel));
        if (tachometer == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tachometer));
        if (topBar == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.topBar));
        if (tvCarName == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvCarName));
        if (tvDataSource == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvDataSource));
        if (tvRpm == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvRpm));
        if (tvSpeed == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvSpeed));

        // The root cast is the last step, so a layout whose root is not a ConstraintLayout still
        // passes every view check and only then fails.
        return new ActivityDriveModelBinding((ConstraintLayout) view, btnBack, btnStart, btnStop,
            tvSpeed, tvRpm, tvDataSource, tvCarName, tachometer, controlPanel, topBar, progressBar, speedPanel);
    }

    /**
     * Covariant override of ViewBinding.getRoot that returns the stored root without any further
     * work.
     */
    @Override
    public ConstraintLayout getRoot() { return rootView; }
}

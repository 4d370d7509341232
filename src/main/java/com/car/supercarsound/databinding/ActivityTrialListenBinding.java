/*
 * Gives the trial listen screen typed handles to its back and settings toggle buttons, the gas and
 * brake images, the custom tachometer and the four text readouts. Callers use inflate with no
 * parent, or inflate into a parent, or bind an existing tree. Each path ends in bind, which looks
 * up every id under the given view. bind throws NullPointerException with the resource name of the
 * first id it cannot find. Otherwise it builds the binding around the root cast to LinearLayout.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.car.supercarsound.view.TachometerView;
import com.google.android.material.button.MaterialButton;

/**
 * Typed handles for the trial listen layout. bind checks every view, so all nine fields are
 * non-null.
 */
public final class ActivityTrialListenBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageButton btnBack;
    public final MaterialButton btnToggleSettings;
    public final ImageView ivBrake;
    public final ImageView ivGas;
    public final TachometerView tachometer;
    public final TextView tvCarName;
    public final TextView tvGear;
    public final TextView tvRpm;
    public final TextView tvSpeed;

    /**
     * Private, so a binding only comes from bind, after every view has been checked.
     */
    private ActivityTrialListenBinding(LinearLayout rootView, ImageButton btnBack,
        MaterialButton btnToggleSettings, ImageView ivBrake, ImageView ivGas,
        TachometerView tachometer, TextView tvCarName, TextView tvGear, TextView tvRpm,
        TextView tvSpeed) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnToggleSettings = btnToggleSettings;
        this.ivBrake = ivBrake;
        this.ivGas = ivGas;
        this.tachometer = tachometer;
        this.tvCarName = tvCarName;
        this.tvGear = tvGear;
        this.tvRpm = tvRpm;
        this.tvSpeed = tvSpeed;
    }

    /**
     * The tree is built detached; the caller attaches it, usually with setContentView(getRoot()).
     */
    public static ActivityTrialListenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent lends layout params while inflating, and attachment is a separate addView. This way
     * the root, not parent, reaches bind even when attachToParent is true.
     */
    public static ActivityTrialListenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_trial_listen, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityTrialListenBinding bind(View view) {
        ImageButton btnBack = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnBack);
        MaterialButton btnToggleSettings = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnToggleSettings);
        ImageView ivBrake = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.ivBrake);
        ImageView ivGas = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.ivGas);
        // The lookup is generic and the result is cast on assignment. An id that belongs to a view
        // of another class therefore throws ClassCastException here, before the null checks below.
        TachometerView tachometer = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tachometer);
        TextView tvCarName = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvCarName);
        TextView tvGear = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvGear);
        TextView tvRpm = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvRpm);
        TextView tvSpeed = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvSpeed);

        // The checks follow field order, so with several views missing only the first one,
        // btnBack, is reported.
        if (btnBack == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnBack));
        if (btnToggleSettings == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnToggleSettings));
        if (ivBrake == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.ivBrake));
        if (ivGas == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.ivGas));
        if (tachometer == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tachometer));
        if (tvCarName == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvCarName));
        if (tvGear == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvGear));
        if (tvRpm == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvRpm));
        if (tvSpeed == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvSpeed));

        // The root cast requires the layout's top view to be a LinearLayout.
        return new ActivityTrialListenBinding((LinearLayout) view, btnBack, btnToggleSettings,
            ivBrake, ivGas, tachometer, tvCarName, tvGear, tvRpm, tvSpeed);
    }

    /**
     * Narrows ViewBinding's return type, so callers get the LinearLayout without casting.
     */
    @Override
    public LinearLayout getRoot() { return rootView; }
}

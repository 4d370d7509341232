/*
 * Wraps the car detail screen's inflated layout in one object with typed references to its back
 * button, car image, text fields for brand, name and specs, the specs container and two Material
 * buttons. Callers either inflate the layout through one of the inflate overloads or hand an
 * existing view to bind. Both routes meet in bind, which looks up each ID, rejects the layout if
 * any view is absent and casts the root to ConstraintLayout. The resulting fields are final and
 * non-null, so screen code can use them without checks.
 */
package com.car.supercarsound.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityCarDetailBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageButton btnBack;
    public final ImageView ivCarImage;
    public final TextView tvBrand;
    public final TextView tvCarName;
    public final TextView tvGears;
    public final TextView tvMaxRpm;
    public final TextView tvRedline;
    public final LinearLayout specsLayout;
    public final com.google.android.material.button.MaterialButton btnDriveMode;
    public final com.google.android.material.button.MaterialButton btnTrialListen;

    /**
     * Private so that instances come only from bind, which has already ensured that none of the
     * arguments is null.
     */
    private ActivityCarDetailBinding(ConstraintLayout rootView, ImageButton btnBack,
        ImageView ivCarImage, TextView tvBrand, TextView tvCarName, TextView tvGears,
        TextView tvMaxRpm, TextView tvRedline, LinearLayout specsLayout,
        com.google.android.material.button.MaterialButton btnDriveMode,
        com.google.android.material.button.MaterialButton btnTrialListen) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.ivCarImage = ivCarImage;
        this.tvBrand = tvBrand;
        this.tvCarName = tvCarName;
        this.tvGears = tvGears;
        this.tvMaxRpm = tvMaxRpm;
        this.tvRedline = tvRedline;
        this.specsLayout = specsLayout;
        this.btnDriveMode = btnDriveMode;
        this.btnTrialListen = btnTrialListen;
    }

    /**
     * Shortcut with no parent: the root is created without parent-derived layout params and is
     * never attached.
     */
    public static ActivityCarDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes attachToRoot false, so the inflater returns the layout root itself
     * rather than the parent. addView then attaches that root when attachToParent is set, and the
     * same root is handed to bind.
     */
    public static ActivityCarDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.car.supercarsound.R.layout.activity_car_detail, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * All ten lookups run first and the null checks follow, so a layout with several missing views
     * still fails with one exception. A root that is not a ConstraintLayout passes the checks and
     * then fails with ClassCastException at the final cast.
     */
    public static ActivityCarDetailBinding bind(View view) {
        ImageButton btnBack = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnBack);
        ImageView ivCarImage = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.ivCarImage);
        TextView tvBrand = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvBrand);
        TextView tvCarName = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvCarName);
        TextView tvGears = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvGears);
        TextView tvMaxRpm = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvMaxRpm);
        TextView tvRedline = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.tvRedline);
        LinearLayout specsLayout = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.specsLayout);
        com.google.android.material.button.MaterialButton btnDriveMode = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnDriveMode);
        com.google.android.material.button.MaterialButton btnTrialListen = ViewBindings.findChildViewById(view, com.car.supercarsound.R.id.btnTrialListen);

        // Every view is required; the first missing one is reported
        if (btnBack == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnBack));
        // These checks run in alphabetical order of the ID names, not in lookup order. A layout
        // missing both tvGears and tvRedline reports tvGears, and one missing both btnDriveMode
        // and ivCarImage reports btnDriveMode. getResourceName turns the numeric ID into its
        // package:type/entry name for the message.
        if (btnDriveMode == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnDriveMode));
        if (btnTrialListen == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.btnTrialListen));
        if (ivCarImage == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.ivCarImage));
        if (specsLayout == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.specsLayout));
        if (tvBrand == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvBrand));
        if (tvCarName == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvCarName));
        if (tvGears == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvGears));
        if (tvMaxRpm == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvMaxRpm));
        if (tvRedline == null) throw new NullPointerException("Missing required view with ID: " +
            view.getResources().getResourceName(com.car.supercarsound.R.id.tvRedline));

        return new ActivityCarDetailBinding((ConstraintLayout) view, btnBack,
            ivCarImage, tvBrand, tvCarName, tvGears, tvMaxRpm, tvRedline, specsLayout, btnDriveMode,
            btnTrialListen);
    }

    /**
     * Narrows the interface's View return type to ConstraintLayout, the view that bind was given.
     */
    @Override
    public ConstraintLayout getRoot() { return rootView; }
}

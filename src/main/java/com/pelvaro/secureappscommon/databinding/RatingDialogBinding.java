/*
 * Binds the rating_dialog layout to a RatingViewModel. The class holds final references to each
 * view in the layout, assigned once in the constructor. It also stores the current view model,
 * which a concrete subclass sets through setRatingViewModel. Static inflate and bind methods
 * create instances through DataBindingUtil, using either the default binding component or a given
 * one. DataBinderMapperImpl builds the RatingDialogBindingImpl subclass once the root view's tag
 * matches.
 */
package com.pelvaro.secureappscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelvaro.secureappscommon.R;
import com.pelvaro.tnpscommon.RatingViewModel;

public abstract class RatingDialogBinding extends ViewDataBinding {

    /**
     * Each view field is marked non-null and final, so callers can use them directly without
     * checks once the binding exists.
     */
    @NonNull
    public final LinearLayout actionButtonsView;


    @NonNull
    public final ImageButton badButton;


    @NonNull
    public final LinearLayout badView;


    @NonNull
    public final Button btnFeedbackSubmit;


    @NonNull
    public final Button btnRateIt;


    @NonNull
    public final EditText editTextFeedback;


    @NonNull
    public final LinearLayout experienceView;


    @NonNull
    public final ImageButton greatButton;


    @NonNull
    public final LinearLayout greatView;


    @NonNull
    public final TextView infoText;


    @NonNull
    public final Button notNowBtn;


    @NonNull
    public final ImageButton ratingCloseButton;


    @NonNull
    public final TextView techincalFeedbackText;


    @NonNull
    public final LinearLayout viewFeedback;



    /**
     * Stays null until setRatingViewModel is called; getRatingViewModel returns whatever was last
     * set, including null.
     */
    @Bindable
    protected RatingViewModel mRatingViewModel;

    /**
     * The view arguments must be the matching views of the inflated rating_dialog layout, passed
     * in the listed order. The first three arguments go to ViewDataBinding unchanged.
     */
    protected RatingDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , LinearLayout actionButtonsView
        , ImageButton badButton
        , LinearLayout badView
        , Button btnFeedbackSubmit
        , Button btnRateIt
        , EditText editTextFeedback
        , LinearLayout experienceView
        , ImageButton greatButton
        , LinearLayout greatView
        , TextView infoText
        , Button notNowBtn
        , ImageButton ratingCloseButton
        , TextView techincalFeedbackText
        , LinearLayout viewFeedback
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButtonsView = actionButtonsView;
        this.badButton = badButton;
        this.badView = badView;
        this.btnFeedbackSubmit = btnFeedbackSubmit;
        this.btnRateIt = btnRateIt;
        this.editTextFeedback = editTextFeedback;
        this.experienceView = experienceView;
        this.greatButton = greatButton;
        this.greatView = greatView;
        this.infoText = infoText;
        this.notNowBtn = notNowBtn;
        this.ratingCloseButton = ratingCloseButton;
        this.techincalFeedbackText = techincalFeedbackText;
        this.viewFeedback = viewFeedback;
    }
    /**
     * Subclasses store the model in mRatingViewModel and refresh the bound views; passing null is
     * allowed.
     */
    public abstract void setRatingViewModel(@Nullable RatingViewModel ratingViewModel);

    @Nullable
    public RatingViewModel getRatingViewModel() {
        return mRatingViewModel;
    }

    @NonNull
    public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<RatingDialogBinding>inflate(inflater, com.pelvaro.secureappscommon.R.layout.rating_dialog, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<RatingDialogBinding>inflate(inflater, com.pelvaro.secureappscommon.R.layout.rating_dialog, null, false, bindingComponent);
    }
    /**
     * Wraps a view that is already inflated. Through DataBinderMapperImpl, a view whose tag is not
     * "layout/rating_dialog_0" causes an IllegalArgumentException, and an untagged view causes a
     * RuntimeException.
     */
    public static RatingDialogBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static RatingDialogBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The cast relies on the mapper returning the RatingDialogBindingImpl subclass for this
        // layout id.
        return (RatingDialogBinding)bind(bindingComponent, view, com.pelvaro.secureappscommon.R.layout.rating_dialog);
    }
}

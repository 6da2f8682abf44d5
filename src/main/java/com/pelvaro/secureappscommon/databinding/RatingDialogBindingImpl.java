/*
 * Binds a rating dialog layout to a RatingViewModel and keeps the views in step with the model's
 * observable fields. Each of the nine observable fields has a slot (0 to 8) and a dirty bit (0x1
 * to 0x100); setting the model adds 0x200 and a full rebind sets 0x400. Change callbacks set bits
 * under the object lock, and executeBindings takes and clears them, re-reads only the affected
 * fields, re-registers observers, then writes visibility, text, enabled state and click handlers.
 * The feedback EditText is two-way: edits flow back into mFeedbackText through an inverse
 * listener. One shared click listener forwards six views to onButtonPressed.
 */
package com.pelvaro.secureappscommon.databinding;

import android.text.SpannableString;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelvaro.secureappscommon.BR;
import com.pelvaro.secureappscommon.R;
import com.pelvaro.tnpscommon.RatingViewModel;

public class RatingDialogBindingImpl extends RatingDialogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only badButton and greatButton get fixed slots here, 16 and 17 of the 18-slot bindings
        // array. They carry no expressions and are handed to the base class as ImageButtons.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.badButton, 16);
        sViewsWithIds.put(R.id.greatButton, 17);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * Not reachable from the base class; its visibility is the inverse of mShowSuccessView.
     */
    @NonNull
    private final LinearLayout mboundView1;
    /**
     * Shown only while mShowSuccessView is true, the opposite of mboundView1.
     */
    @NonNull
    private final TextView mboundView15;
    /**
     * Follows mShowFeedbackView, together with viewFeedback.
     */
    @NonNull
    private final ImageView mboundView2;
    // variables
    private OnClickListenerImpl mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener;
    /**
     * Inverse side of the two-way binding on editTextFeedback, installed by setTextWatcher only
     * during a full rebind. On each edit it reads the current text and writes it into
     * mFeedbackText. If the model or its field is null, the edit is dropped without error. The
     * write fires slot 8, setting bit 0x100, so the next bind writes the same text back to the
     * EditText.
     */
    private InverseBindingListener editTextFeedbackandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText.get()
            //         is com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText.set((String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(editTextFeedback);
            // localize variables for thread safety
            // com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText
            ObservableField<String> mFeedbackText = null;
            // com.pelvaro.tnpscommon.RatingViewModel != null
            boolean ratingViewModelJavaLangObjectNull = false;
            // com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText != null
            boolean ratingViewModelMFeedbackTextJavaLangObjectNull = false;
            // com.pelvaro.tnpscommon.RatingViewModel
            RatingViewModel ratingViewModel = mRatingViewModel;

            // The model is read once into a local, so a concurrent setRatingViewModel cannot swap
            // it between the null check and the write.
            ratingViewModelJavaLangObjectNull = (ratingViewModel) != (null);
            if (ratingViewModelJavaLangObjectNull) {

                mFeedbackText = ratingViewModel.mFeedbackText;

                ratingViewModelMFeedbackTextJavaLangObjectNull = (mFeedbackText) != (null);
                if (ratingViewModelMFeedbackTextJavaLangObjectNull) {

                    mFeedbackText.set(((String) (callbackArg_0)));
                }
            }
        }
    };

    /**
     * Starts with every bit set until the constructor's invalidateAll replaces it with 0x400. Bits
     * 0x1 to 0x100 match local field ids 0 to 8 in onFieldChange order, 0x200 is the model
     * variable and 0x400 is the full rebind.
     */
    private long mDirtyFlags = -1L;
    public RatingDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an 18-entry array (indexes 0 to 17) with the layout's views, using
        // sViewsWithIds for slots 16 and 17.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private RatingDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 9 is the number of observable slots, matching the cases 0 to 8 in onFieldChange.
        // Each cast fixes the view type expected at that array index, so reordering views in the
        // layout without regenerating this class would fail at these casts.
        super(bindingComponent, root, 9
            , (LinearLayout) bindings[8]
            , (ImageButton) bindings[16]
            , (LinearLayout) bindings[6]
            , (Button) bindings[14]
            , (Button) bindings[10]
            , (EditText) bindings[12]
            , (LinearLayout) bindings[5]
            , (ImageButton) bindings[17]
            , (LinearLayout) bindings[7]
            , (TextView) bindings[3]
            , (Button) bindings[9]
            , (ImageButton) bindings[4]
            , (TextView) bindings[13]
            , (LinearLayout) bindings[11]
            );
        // Clears the tag mapBindings used to locate each view, so the view's tag is free
        // afterwards.
        this.actionButtonsView.setTag(null);
        this.badView.setTag(null);
        this.btnFeedbackSubmit.setTag(null);
        this.btnRateIt.setTag(null);
        this.editTextFeedback.setTag(null);
        this.experienceView.setTag(null);
        this.greatView.setTag(null);
        this.infoText.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView15 = (TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView2 = (ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.notNowBtn.setTag(null);
        this.ratingCloseButton.setTag(null);
        this.techincalFeedbackText.setTag(null);
        this.viewFeedback.setTag(null);
        // Links the binding to its root view so it can be looked up from that view later.
        setRootTag(root);
        // Schedules the first bind; with 0x400 set, every view is written and the text watcher is
        // installed.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs. 0x400 is part of every mask tested in executeBindings, so one
        // pass rewrites all views, and the text watcher is installed only when this bit is
        // present.
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero bit, from a field change, a new model or a full rebind, counts as pending.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only BR.ratingViewModel is accepted. Any other id returns false and changes nothing,
        // while a value of the wrong type fails at the cast below.
        boolean variableSet = true;
        if (BR.ratingViewModel == variableId) {
            setRatingViewModel((RatingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRatingViewModel(@Nullable RatingViewModel ratingViewModel) {
        // The field is assigned outside the lock and then bit 0x200 is set. Since 0x200 is in
        // every read mask (0x601 to 0x700), all model-dependent views are rebound and every
        // observer slot moves to the new model's fields. The text watcher (0x400 only) is not
        // reinstalled.
        this.mRatingViewModel = ratingViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        // Notifies observers of this binding itself that its model property changed, before the
        // rebind is scheduled.
        notifyPropertyChanged(BR.ratingViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateRegistration in executeBindings. Each
        // case casts to the type stored in that slot and sets one dirty bit. An unknown id returns
        // false, meaning no rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeRatingViewModelMShowRatingView((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeRatingViewModelMTechnicalProblemText((ObservableField<SpannableString>) object, fieldId);
            case 2 :
                return onChangeRatingViewModelInfoText((ObservableField<String>) object, fieldId);
            case 3 :
                return onChangeRatingViewModelMEnableSubmitButton((ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeRatingViewModelMShowPositiveView((ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeRatingViewModelMShowFeedbackAndReportIssue((ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeRatingViewModelMShowSuccessView((ObservableBoolean) object, fieldId);
            case 7 :
                return onChangeRatingViewModelMShowFeedbackView((ObservableBoolean) object, fieldId);
            case 8 :
                return onChangeRatingViewModelMFeedbackText((ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowRatingView(ObservableBoolean ratingViewModelMShowRatingView, int fieldId) {
        // Only the whole-object change id is acted on, which is what a set on these observables
        // reports. Bit 0x1 later drives experienceView's visibility.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMTechnicalProblemText(ObservableField<SpannableString> ratingViewModelMTechnicalProblemText, int fieldId) {
        // Bit 0x2 reruns only the technical-problem text block (mask 0x602).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelInfoText(ObservableField<String> ratingViewModelInfoText, int fieldId) {
        // Bit 0x4 rewrites infoText only (mask 0x604).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMEnableSubmitButton(ObservableBoolean ratingViewModelMEnableSubmitButton, int fieldId) {
        // Bit 0x8 touches only the submit button's enabled state (mask 0x608).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowPositiveView(ObservableBoolean ratingViewModelMShowPositiveView, int fieldId) {
        // Bit 0x10 updates only actionButtonsView's visibility (mask 0x610).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowFeedbackAndReportIssue(ObservableBoolean ratingViewModelMShowFeedbackAndReportIssue, int fieldId) {
        // Bit 0x20 updates three views at once: the submit button, the feedback EditText and the
        // technical text (mask 0x620).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowSuccessView(ObservableBoolean ratingViewModelMShowSuccessView, int fieldId) {
        // Bit 0x40 flips mboundView1 and mboundView15 together (mask 0x640).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowFeedbackView(ObservableBoolean ratingViewModelMShowFeedbackView, int fieldId) {
        // Bit 0x80 updates mboundView2 and viewFeedback (mask 0x680).
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMFeedbackText(ObservableField<String> ratingViewModelMFeedbackText, int fieldId) {
        // Bit 0x100 pushes the model's feedback text into the EditText (mask 0x700). This also
        // fires after the inverse listener writes an edit back.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step. A change that arrives while views are
        // being written sets a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // com.pelvaro.tnpscommon.RatingViewModel
        RatingViewModel ratingViewModel = mRatingViewModel;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView
        ObservableBoolean ratingViewModelMShowRatingView = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView.get()
        boolean ratingViewModelMShowRatingViewGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView.get() ? View.VISIBLE : View.GONE
        int ratingViewModelMShowRatingViewGetViewVISIBLEViewGONE = 0;
        // com.pelvaro.tnpscommon.RatingViewModel.mTechnicalProblemText
        ObservableField<SpannableString> ratingViewModelMTechnicalProblemText = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mTechnicalProblemText.get()
        SpannableString ratingViewModelMTechnicalProblemTextGet = null;
        // com.pelvaro.tnpscommon.RatingViewModel.infoText
        ObservableField<String> ratingViewModelInfoText = null;
        // com.pelvaro.tnpscommon.RatingViewModel.infoText.get()
        String ratingViewModelInfoTextGet = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mEnableSubmitButton
        ObservableBoolean ratingViewModelMEnableSubmitButton = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mEnableSubmitButton.get()
        boolean ratingViewModelMEnableSubmitButtonGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView
        ObservableBoolean ratingViewModelMShowPositiveView = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView.get()
        boolean ratingViewModelMShowPositiveViewGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView.get() ? View.VISIBLE : View.GONE
        int ratingViewModelMShowPositiveViewGetViewVISIBLEViewGONE = 0;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue
        ObservableBoolean ratingViewModelMShowFeedbackAndReportIssue = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue.get()
        boolean ratingViewModelMShowFeedbackAndReportIssueGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue.get() ? View.VISIBLE : View.GONE
        int ratingViewModelMShowFeedbackAndReportIssueGetViewVISIBLEViewGONE = 0;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView
        ObservableBoolean ratingViewModelMShowSuccessView = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get()
        boolean ratingViewModelMShowSuccessViewGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get() ? View.GONE : View.VISIBLE
        int ratingViewModelMShowSuccessViewGetViewGONEViewVISIBLE = 0;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get() ? View.VISIBLE : View.GONE
        int ratingViewModelMShowSuccessViewGetViewVISIBLEViewGONE = 0;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView
        ObservableBoolean ratingViewModelMShowFeedbackView = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView.get()
        boolean ratingViewModelMShowFeedbackViewGet = false;
        // com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView.get() ? View.VISIBLE : View.GONE
        int ratingViewModelMShowFeedbackViewGetViewVISIBLEViewGONE = 0;
        // com.pelvaro.secureappscommon.databinding.RatingDialogBindingImpl.OnClickListenerImpl
        OnClickListenerImpl ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6 = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText
        ObservableField<String> ratingViewModelMFeedbackText = null;
        // com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText.get()
        String ratingViewModelMFeedbackTextGet = null;

        // 0x7ff covers all eleven input bits. When none is set, nothing is read, and the defaults
        // below are never applied because every write step also checks its own mask.
        if ((dirtyFlags & 0x7ffL) != 0) {

            // Runs when mShowRatingView changed (0x1), the model changed (0x200) or a full rebind
            // was asked for (0x400).
            if ((dirtyFlags & 0x601L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView
                        ratingViewModelMShowRatingView = ratingViewModel.mShowRatingView;
                    }
                    // Points slot 0 at the current field, dropping the observer on whatever object
                    // was there before. A null model passes null, which leaves the slot
                    // unobserved.
                    updateRegistration(0, ratingViewModelMShowRatingView);

                    // A null model or field leaves the value false, so experienceView becomes
                    // GONE.
                    if (ratingViewModelMShowRatingView != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView.get()
                        ratingViewModelMShowRatingViewGet = ratingViewModelMShowRatingView.get();
                    }
                if((dirtyFlags & 0x601L) != 0) {
                    if(ratingViewModelMShowRatingViewGet) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }

                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowRatingView.get() ? View.VISIBLE : View.GONE
                    ratingViewModelMShowRatingViewGetViewVISIBLEViewGONE = ((ratingViewModelMShowRatingViewGet) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x602L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mTechnicalProblemText
                        ratingViewModelMTechnicalProblemText = ratingViewModel.mTechnicalProblemText;
                    }
                    // Slot 1. A null field leaves the text null, and that null is written to
                    // techincalFeedbackText.
                    updateRegistration(1, ratingViewModelMTechnicalProblemText);

                    if (ratingViewModelMTechnicalProblemText != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mTechnicalProblemText.get()
                        ratingViewModelMTechnicalProblemTextGet = ratingViewModelMTechnicalProblemText.get();
                    }
            }
            if ((dirtyFlags & 0x604L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.infoText
                        ratingViewModelInfoText = ratingViewModel.infoText;
                    }
                    // Slot 2. The value read here goes straight into infoText, with null when the
                    // model is missing.
                    updateRegistration(2, ratingViewModelInfoText);

                    if (ratingViewModelInfoText != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.infoText.get()
                        ratingViewModelInfoTextGet = ratingViewModelInfoText.get();
                    }
            }
            if ((dirtyFlags & 0x608L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mEnableSubmitButton
                        ratingViewModelMEnableSubmitButton = ratingViewModel.mEnableSubmitButton;
                    }
                    // Slot 3. A missing model or field keeps the value false, so the submit button
                    // is disabled.
                    updateRegistration(3, ratingViewModelMEnableSubmitButton);

                    if (ratingViewModelMEnableSubmitButton != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mEnableSubmitButton.get()
                        ratingViewModelMEnableSubmitButtonGet = ratingViewModelMEnableSubmitButton.get();
                    }
            }
            if ((dirtyFlags & 0x610L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView
                        ratingViewModelMShowPositiveView = ratingViewModel.mShowPositiveView;
                    }
                    // Slot 4. Its VISIBLE or GONE result goes only to actionButtonsView.
                    updateRegistration(4, ratingViewModelMShowPositiveView);

                    if (ratingViewModelMShowPositiveView != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView.get()
                        ratingViewModelMShowPositiveViewGet = ratingViewModelMShowPositiveView.get();
                    }
                if((dirtyFlags & 0x610L) != 0) {
                    if(ratingViewModelMShowPositiveViewGet) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }

                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowPositiveView.get() ? View.VISIBLE : View.GONE
                    ratingViewModelMShowPositiveViewGetViewVISIBLEViewGONE = ((ratingViewModelMShowPositiveViewGet) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x620L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue
                        ratingViewModelMShowFeedbackAndReportIssue = ratingViewModel.mShowFeedbackAndReportIssue;
                    }
                    // Slot 5. One flag controls three views, so the submit button, feedback field
                    // and technical text always appear or disappear together.
                    updateRegistration(5, ratingViewModelMShowFeedbackAndReportIssue);

                    if (ratingViewModelMShowFeedbackAndReportIssue != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue.get()
                        ratingViewModelMShowFeedbackAndReportIssueGet = ratingViewModelMShowFeedbackAndReportIssue.get();
                    }
                if((dirtyFlags & 0x620L) != 0) {
                    if(ratingViewModelMShowFeedbackAndReportIssueGet) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }

                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackAndReportIssue.get() ? View.VISIBLE : View.GONE
                    ratingViewModelMShowFeedbackAndReportIssueGetViewVISIBLEViewGONE = ((ratingViewModelMShowFeedbackAndReportIssueGet) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x640L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView
                        ratingViewModelMShowSuccessView = ratingViewModel.mShowSuccessView;
                    }
                    // Slot 6. One boolean yields two opposite visibilities below.
                    updateRegistration(6, ratingViewModelMShowSuccessView);

                    // If the value is true, mboundView1 is GONE and mboundView15 is VISIBLE. If it
                    // is false or null, the reverse holds, so exactly one of the two is shown.
                    if (ratingViewModelMShowSuccessView != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get()
                        ratingViewModelMShowSuccessViewGet = ratingViewModelMShowSuccessView.get();
                    }
                if((dirtyFlags & 0x640L) != 0) {
                    if(ratingViewModelMShowSuccessViewGet) {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                            dirtyFlags |= 0x8000L;
                    }
                }

                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get() ? View.GONE : View.VISIBLE
                    ratingViewModelMShowSuccessViewGetViewGONEViewVISIBLE = ((ratingViewModelMShowSuccessViewGet) ? (View.GONE) : (View.VISIBLE));
                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowSuccessView.get() ? View.VISIBLE : View.GONE
                    ratingViewModelMShowSuccessViewGetViewVISIBLEViewGONE = ((ratingViewModelMShowSuccessViewGet) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x680L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView
                        ratingViewModelMShowFeedbackView = ratingViewModel.mShowFeedbackView;
                    }
                    // Slot 7. The result is shared by mboundView2 and viewFeedback.
                    updateRegistration(7, ratingViewModelMShowFeedbackView);

                    if (ratingViewModelMShowFeedbackView != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView.get()
                        ratingViewModelMShowFeedbackViewGet = ratingViewModelMShowFeedbackView.get();
                    }
                if((dirtyFlags & 0x680L) != 0) {
                    if(ratingViewModelMShowFeedbackViewGet) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }

                    // read com.pelvaro.tnpscommon.RatingViewModel.mShowFeedbackView.get() ? View.VISIBLE : View.GONE
                    ratingViewModelMShowFeedbackViewGetViewVISIBLEViewGONE = ((ratingViewModelMShowFeedbackViewGet) ? (View.VISIBLE) : (View.GONE));
            }
            // Rebuilt only on a model change or full rebind, since onButtonPressed is not
            // observable. The one listener instance is reused and re-pointed at the current model.
            // When the model is null this block is skipped, the local stays null and the six views
            // get a null click listener below.
            if ((dirtyFlags & 0x600L) != 0 && ratingViewModel != null) {

                    // read com.pelvaro.tnpscommon.RatingViewModel::onButtonPressed
                    if (this.mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener == null) {
                        this.mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener = new OnClickListenerImpl();
                    }
                    ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6 = this.mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener.setValue(ratingViewModel);
            }
            // Slot 8, the forward half of the two-way feedback binding; 0x700 is its own bit plus
            // the model and full-rebind bits.
            if ((dirtyFlags & 0x700L) != 0) {

                    if (ratingViewModel != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText
                        ratingViewModelMFeedbackText = ratingViewModel.mFeedbackText;
                    }
                    updateRegistration(8, ratingViewModelMFeedbackText);

                    if (ratingViewModelMFeedbackText != null) {
                        // read com.pelvaro.tnpscommon.RatingViewModel.mFeedbackText.get()
                        ratingViewModelMFeedbackTextGet = ratingViewModelMFeedbackText.get();
                    }
            }
        }

        // Each write below uses the same mask as the read that computed its value, so only views
        // whose inputs changed are touched.
        if ((dirtyFlags & 0x610L) != 0) {

            this.actionButtonsView.setVisibility(ratingViewModelMShowPositiveViewGetViewVISIBLEViewGONE);
        }
        // All six clickable views share the listener; onButtonPressed receives the clicked view as
        // its argument.
        if ((dirtyFlags & 0x600L) != 0) {

            this.badView.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
            this.btnFeedbackSubmit.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
            this.btnRateIt.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
            this.greatView.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
            this.notNowBtn.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
            this.ratingCloseButton.setOnClickListener(ratingViewModelJavaLangObjectAndroidViewViewOnClickAnd6);
        }
        if ((dirtyFlags & 0x608L) != 0) {

            // Enabled state comes only from mEnableSubmitButton; its visibility is set separately
            // from mShowFeedbackAndReportIssue.
            this.btnFeedbackSubmit.setEnabled(ratingViewModelMEnableSubmitButtonGet);
        }
        if ((dirtyFlags & 0x620L) != 0) {

            this.btnFeedbackSubmit.setVisibility(ratingViewModelMShowFeedbackAndReportIssueGetViewVISIBLEViewGONE);
            this.editTextFeedback.setVisibility(ratingViewModelMShowFeedbackAndReportIssueGetViewVISIBLEViewGONE);
            this.techincalFeedbackText.setVisibility(ratingViewModelMShowFeedbackAndReportIssueGetViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x700L) != 0) {

            // Driven by the model's text; user edits go the other way through the inverse
            // listener.
            TextViewBindingAdapter.setText(this.editTextFeedback, ratingViewModelMFeedbackTextGet);
        }
        if ((dirtyFlags & 0x400L) != 0) {

            // Installed only on a full rebind (bit 0x400), so it is attached once from the
            // constructor and not on later model changes. Only the attribute-changed callback is
            // supplied; the before, on and after text hooks are null.
            TextViewBindingAdapter.setTextWatcher(this.editTextFeedback, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, editTextFeedbackandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x601L) != 0) {

            // experienceView follows mShowRatingView: VISIBLE when true, GONE when false or
            // missing.
            this.experienceView.setVisibility(ratingViewModelMShowRatingViewGetViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x604L) != 0) {

            // Null is written when the model or infoText is missing.
            TextViewBindingAdapter.setText(this.infoText, ratingViewModelInfoTextGet);
        }
        if ((dirtyFlags & 0x640L) != 0) {

            // Opposite values: while the success flag is true, mboundView1 hides and mboundView15
            // shows.
            this.mboundView1.setVisibility(ratingViewModelMShowSuccessViewGetViewGONEViewVISIBLE);
            this.mboundView15.setVisibility(ratingViewModelMShowSuccessViewGetViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x680L) != 0) {

            // Both views share one value, so they are always shown or hidden together.
            this.mboundView2.setVisibility(ratingViewModelMShowFeedbackViewGetViewVISIBLEViewGONE);
            this.viewFeedback.setVisibility(ratingViewModelMShowFeedbackViewGetViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x602L) != 0) {

            // The SpannableString is passed as is, so any spans set by the model reach the view.
            TextViewBindingAdapter.setText(this.techincalFeedbackText, ratingViewModelMTechnicalProblemTextGet);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        /**
         * The model the click is forwarded to. setValue replaces it on each model change or full
         * rebind.
         */
        private RatingViewModel value;
        /**
         * Returns null for a null model, so the caller attaches no listener rather than one that
         * would call through null.
         */
        public OnClickListenerImpl setValue(RatingViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Forwards the clicked view to the model. This listener is attached only after
            // setValue was given a non-null model.
            this.value.onButtonPressed(arg0);
        }
    }
}

/*
 * Shows and hides a single modal progress indicator with an optional title, keyed by one fixed
 * fragment tag. showProgress replaces any indicator already shown under that tag, and stopProgress
 * later looks it up by the same tag to dismiss it. The view setup strips the dialog's title, makes
 * its background transparent, blocks touches outside from closing it and lightly dims the screen
 * behind it.
 */
package com.pelvaro.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvaro.media.R;
import com.microsoft.intune.mam.client.app.MAMDialogFragment;

public class ProgressFragment extends MAMDialogFragment {

  /**
   * Window dim level from 0 (no dimming) to 1 (fully dark), applied behind the dialog in
   * onMAMCreateView.
   */
  private static final float DIM_AMOUNT = 0.3f;

  public interface CALLBACK {
    void onBackPressed();
  }

  /**
   * Both static helpers find the shown instance through this tag, so it must stay the same in each
   * place.
   */
  private static final String TAG = "ProgressFragment";
  private static final String ARG_TITLE = "title";
  protected TextView mTitle;
  private CALLBACK mCallback;

  public static ProgressFragment showProgress(Activity pActivity, String pTitle) {
    final FragmentManager fm = pActivity.getFragmentManager();

    // dismiss existing fragment, if any
    final ProgressFragment cur = (ProgressFragment) fm.findFragmentByTag(TAG);
    // A second call replaces the visible indicator instead of stacking a new one on top of it.
    if (cur != null) {
      cur.dismissAllowingStateLoss();
    }

    final ProgressFragment f = new ProgressFragment();

    // set title
    final Bundle args = new Bundle(1);
    args.putString(ARG_TITLE, pTitle);
    f.setArguments(args);

    f.show(fm, TAG);
    return f;
  }

  @SuppressLint("NewApi")
  public static void stopProgress(Activity pActivity) {
    // isDestroyed exists only from API 17, so older devices skip that check; SuppressLint covers
    // this call.
    if (pActivity != null && (Build.VERSION.SDK_INT < 17 || !pActivity.isDestroyed())) {
      FragmentManager fm = pActivity.getFragmentManager();
      // Flushing pending transactions lets a show() committed just before this call be found by
      // tag, so it does not stay on screen.
      fm.executePendingTransactions();
      ProgressFragment f = (ProgressFragment) fm.findFragmentByTag(TAG);
      if (f != null && f.isAdded()) {
        f.dismissAllowingStateLoss();
      }
    }
  }

  @Override
  public void onMAMCreate(Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);
  }

  @Override
  public View onMAMCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
    View v = pInflater.inflate(R.layout.wv_activity_indicator, null);
    mTitle = (TextView) citrix.android.view.View.findViewById(v, R.id.title);

    if (getArguments() != null && getArguments().containsKey(ARG_TITLE)) {
      mTitle.setText(getArguments().getString(ARG_TITLE));
    }

    if (getDialog() != null) {
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
      // With outside touches disabled, back is left as the way to cancel, which leads to onCancel
      // below.
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

      WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
      lp.dimAmount = DIM_AMOUNT;
      getDialog().getWindow().setAttributes(lp);
    }

    return v;
  }

  public void setOnBackPressed(CALLBACK callback) {
    mCallback = callback;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // The callback runs when the dialog is cancelled, such as by the back key.
    if(mCallback != null) {
      mCallback.onBackPressed();
      super.onCancel(dialog);
    }
  }
}

/*
 * Stand-in for the Intune MAM SDK (com.microsoft.intune.mam), which is not served here.
 */
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plain base over the framework's Fragment: each framework callback calls its onMAM counterpart,
 * which subclasses override, and whose default calls the framework's method.
 */
public class MAMFragment extends Fragment {

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        onMAMAttach(activity);
    }

    @SuppressWarnings("deprecation")
    public void onMAMAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onMAMCreateView(inflater, container, savedInstanceState);
    }

    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Stand-in for the Intune MAM SDK (com.microsoft.intune.mam), which is not served here.
 */
package com.microsoft.intune.mam.client.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plain base over the framework's DialogFragment: each framework callback calls its onMAM
 * counterpart, which subclasses override, and whose default calls the framework's method.
 */
public class MAMDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onMAMCreateView(inflater, container, savedInstanceState);
    }

    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        onMAMSaveInstanceState(outState);
    }

    public void onMAMSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

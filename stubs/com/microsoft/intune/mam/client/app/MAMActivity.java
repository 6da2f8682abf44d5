/*
 * Stand-in for the Intune MAM SDK (com.microsoft.intune.mam), which is not served here.
 */
package com.microsoft.intune.mam.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * A plain base over the framework's Activity: each framework callback calls its onMAM counterpart,
 * which subclasses override, and whose default calls the framework's method. It extends the
 * wrapping layer's activity so that the ctx_ callbacks of the subclasses are reached too.
 */
public class MAMActivity extends citrixSuper.android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        onMAMResume();
    }

    public void onMAMResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    public void onMAMNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        onMAMSaveInstanceState(outState);
    }

    public void onMAMSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onMAMPrepareOptionsMenu(menu);
    }

    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}

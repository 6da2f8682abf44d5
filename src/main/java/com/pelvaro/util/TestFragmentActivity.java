/*
 * Shows a fixed fragment test layout after requesting a window feature, which must come before
 * setContentView.
 */
package com.pelvaro.util;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.browser.R;

public class TestFragmentActivity extends FragmentActivity {
    /**
     * Only forwards to the superclass; the layout setup is in the single-bundle onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(8);
        setContentView(R.layout.activity_fragment_test_layout);
    }
}

/*
 * Screen that reads a URL from a text field and, when the Go button is pressed, starts a
 * DetectMimeType task for it. If the field is empty, it shows an error on the field and starts no
 * task.
 */
package com.pelvaro.media;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import citrix.android.app.Activity;

import com.microsoft.intune.mam.client.app.MAMActivity;

public class MediaActivity extends MAMActivity {

    private Button mButton;
    EditText mUrlbar;

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.wv_media_layout);

        mUrlbar = (EditText) findViewById(R.id.urlbar);
        // default test URL
        mUrlbar.setText("https://cdn.example/Snowball.mp4");
        mButton = (Button) findViewById(R.id.go);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getMimeType();
            }
        });
    }

    void getMimeType()
    {
        String url = mUrlbar.getText().toString();
        // TextUtils.isEmpty counts both null and a zero-length string as empty, so only a blank
        // field is rejected; text made only of spaces still goes through.
        if (!TextUtils.isEmpty(url))
        {
            DetectMimeType task = new DetectMimeType(this, url);
            task.execute();
        }
        else
        {
            // Gets the message through the static getString helper, with this activity as the
            // context.
            mUrlbar.setError(Activity.getString(this, R.string.wv_url_empty));
        }
    }

}

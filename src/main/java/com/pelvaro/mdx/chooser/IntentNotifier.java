package com.pelvaro.mdx.chooser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvaro.browser.R;
import com.pelvaro.mdx.hooks.HookConfig;

import java.util.List;

/**
 * Tells the user that a policy kept an intent from going where the app sent it.
 */
class IntentNotifier {

    static void notifyBlocked(List<String> blockedFeatures) {
        if (!blockedFeatures.isEmpty()) {
            show(R.string.CITRIX_MAM_COMPANY_BLOCKED_ACTION, TextUtils.join(", ", blockedFeatures));
        }
    }

    static void notifyBlockedPolicy() {
        show(R.string.CITRIX_MAM_OPENIN_BLOCKED_BYPOLICY, null);
    }

    static void notifyPolicy(String policyName) {
        show(R.string.CITRIX_MAM_OPENIN_BLOCKED_BYPOLICY, policyName);
    }

    private static void show(final int message, final String detail) {
        final Context context = (Context) HookConfig.appContext;
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String text = context.getString(message);
                Toast.makeText(context, detail == null ? text : text + ": " + detail, Toast.LENGTH_LONG).show();
            }
        });
    }
}

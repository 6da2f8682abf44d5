package citrixSuper.android.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stands between the app's receivers and android.content.BroadcastReceiver: onReceive calls
 * ctx_onReceive, which subclasses implement (the framework's onReceive is abstract too).
 */
public abstract class BroadcastReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx_onReceive(context, intent);
    }

    public abstract void ctx_onReceive(Context context, Intent intent);
}

/*
 * Keeps a process-wide list of messengers, each registered under a name, and relays broadcasts to
 * them. When a broadcast arrives with a name and an event type, each messenger registered under
 * that exact name gets a Message. The Message's what field is the event type, and its data bundle
 * carries the name under "name". A registration whose send throws RemoteException is dropped from
 * the list. All reads and writes of the list hold one shared lock, and the send and unregister
 * paths rebuild the list rather than edit it in place.
 */
package com.pelvaro.sdk.securestorage.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import citrixSuper.android.content.BroadcastReceiver;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;

@SuppressLint("ExportedReceiver")
public class SecureStorageReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger("SecureStorageReceiver");
    /**
     * Duplicates are allowed: registering the same name and messenger twice makes each
     * notification arrive twice. Both count and unregister see every copy.
     */
    private static ArrayList<NamedMessenger> registrations = new ArrayList<>();
    private static Object lock = new Object();

    private static class NamedMessenger {
        public String name;
        public Messenger messenger;
    }

    /**
     * A null name counts zero, because stored names are never null and equals(null) is false.
     */
    public static int countNotificationsForName(String name) {
        int count = 0;

        synchronized (lock) {
            for (NamedMessenger reg : registrations)
                if (reg.name != null && reg.name.equals(name))
                    ++count;
        }

        return count;
    }

    public static void registerForNotification(String name, Messenger messenger) {
        // A null name is ignored without error, so nothing registered under it can ever be
        // notified.
        if (name != null) {
            NamedMessenger item = new NamedMessenger();
            item.name = name;
            item.messenger = messenger;

            synchronized (lock) {
                registrations.add(item);
            }
        }
    }

    public static void sendNotification(String name, int eventType) {
        synchronized (lock) {
            // Matching entries whose send succeeds, plus every non-matching entry, are copied
            // here. For three entries where the second matches and its send fails, only the first
            // and third survive.
            ArrayList<NamedMessenger> updatedRegistrations = new ArrayList<>();

            for (NamedMessenger registration : registrations) {
                if (registration.name != null && registration.name.equals(name)) {
                    // Action this event.
                    Message message = Message.obtain();

                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    message.what = eventType;
                    message.setData(bundle);

                    try {
                        registration.messenger.send(message);
                        updatedRegistrations.add(registration);
                    } catch (RemoteException ex) {
                        logger.warning("Remote exception sending notification about " + name);
                    }

                } else
                    updatedRegistrations.add(registration);
            }

            registrations = updatedRegistrations;
        }
    }

    public static boolean unregisterForNotification(String name, Messenger messenger) {
        boolean found = false;
        ArrayList<NamedMessenger> updatedRegistrations = new ArrayList<>();

        synchronized (lock) {
            for (NamedMessenger reg : registrations)
                if (reg.name != null && reg.name.equals(name) &&
                        (messenger == null || reg.messenger.equals(messenger))) {
                    logger.debug1("Removing messenger notification for " + name);
                    found = true;
                } else
                    updatedRegistrations.add(reg);

            registrations = updatedRegistrations;
        }

        // True if at least one entry was removed.
        return found;
    }

    @Override
    public void ctx_onReceive(Context context, Intent intent) {
        if (intent != null)
            sendNotification(citrix.android.content.Intent.getStringExtra(intent, "name"),
                    citrix.android.content.Intent.getIntExtra(intent, "eventType", 0));
    }
}

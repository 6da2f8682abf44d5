// Stand-in for Firebase Crashlytics (not served here): keeps the custom keys and log lines it is
// given where a test can read them; sends nothing. It sees only the running process, so it knows
// of no crash in a previous execution.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new HashMap<>();
    private final List<String> mLogs = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        mCustomKeys.put(key, Boolean.toString(value));
    }

    public synchronized void log(String message) {
        mLogs.add(message);
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new HashMap<>(mCustomKeys);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }
}

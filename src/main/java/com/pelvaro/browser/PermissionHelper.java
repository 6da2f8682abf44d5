/*
 * Tracks runtime permission requests for fine location and reading external storage, and passes
 * their results on to listeners. Listeners are kept per request code in a static SparseArray that
 * every caller shares. permissionGranted and permissionDenied are called from outside with a
 * result, and each calls every listener registered for that code. askForPermission either requests
 * the permission at once or first shows a rationale dialog whose OK button makes the request.
 * showSettingsDialogIfNeeded sends the user to the app's system settings page. Four lookup methods
 * map a permission string to a display-name resource, a description resource, a request code or an
 * English label.
 */
package com.pelvaro.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Last dialog shown by showSettingsDialogIfNeeded; isShowingGoToSettingsDialog reads it so a
     * second dialog is not stacked on one still on screen.
     */
    static AlertDialog sSettingsAlertDialog;
    private static PermissionHelper sInstance;
    /**
     * Listener lists keyed by request code. Lists are created lazily by addChangeListener and are
     * never taken out of the map, only emptied.
     */
    private static SparseArray<List<PermissionChangeListener>> sMap = new SparseArray<>();
    /**
     * Codes 1 and 2 are the values getRequestCodeFromPermissionId returns and
     * getPermissionIdFromRequestCode reads back; code 3 is mapped by neither.
     */
    public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    public static final int ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE = 2;
    public static final int CODE_COVERAGE_ACCESS_WRITE_EXTENAL_STORAGE_REQUEST_CODE = 3;
    /**
     * English labels used to build analytics event names: "Location" + "NotGranted" gives
     * "LocationNotGranted".
     */
    static final String LOCATION_PERMISSION_ENGLISH_STRING = "Location";
    static final String STORAGE_PERMISSION_ENGLISH_STRING = "Storage";
    private static DialogInterface.OnClickListener sOnClickListenerForPermissionRationale = null;
    private static DialogInterface.OnClickListener sOnClickListenerForDontAskAgain = null;

    /**
     * Receives the request code and true if the permission was granted.
     */
    public interface PermissionChangeListener {
        void onRequestPermissionsResult(int i, boolean z);
    }

    /**
     * Creates the single instance on the first call. The second null check inside the lock stops
     * two threads that both passed the first check from each creating one.
     */
    public static PermissionHelper getInstance() {
        if (sInstance == null) {
            synchronized (PermissionHelper.class) {
                if (sInstance == null) {
                    sInstance = new PermissionHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns whether any listener was registered to hear the result for this code.
     */
    public boolean permissionGranted(int requestCode) {
        return notifyListeners(requestCode, true);
    }

    public boolean permissionDenied(int requestCode) {
        return notifyListeners(requestCode, false);
    }

    /**
     * Gives true only if the code's list exists and holds at least one listener, so an empty list
     * left behind by removals gives false, just as a missing one does.
     */
    private boolean notifyListeners(int requestCode, boolean isGranted) {
        boolean isListenerPresent = false;
        List<PermissionChangeListener> listeners = sMap.get(requestCode);
        if (listeners == null) {
            return false;
        }
        // A copy is walked, because listeners remove themselves from the list when they are told.
        for (PermissionChangeListener listener : new ArrayList<>(listeners)) {
            listener.onRequestPermissionsResult(requestCode, isGranted);
            isListenerPresent = true;
        }
        return isListenerPresent;
    }

    /**
     * Adds the listener once per request code. An equal listener already in the list is not added
     * again and the method returns false. For example, adding the same object twice for code 1
     * returns true and then false, and that listener is told once per result.
     */
    public boolean addChangeListener(int requestCode, PermissionChangeListener listener) {
        List<PermissionChangeListener> listeners = sMap.get(requestCode);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        boolean listenerExists = listeners.contains(listener);
        if (!listenerExists) {
            listeners.add(listener);
            // The put is needed for the first listener of a code, because the new list is not in
            // the map yet; for an existing list it puts back the same list.
            sMap.put(requestCode, listeners);
        }
        return !listenerExists;
    }

    /**
     * Returns false when nothing was ever registered for the code or the listener was not in its
     * list. An emptied list stays in the map.
     */
    public boolean removeChangeListener(int requestCode, PermissionChangeListener listener) {
        List<PermissionChangeListener> listeners = sMap.get(requestCode);
        if (listeners == null) {
            return false;
        }
        boolean itemRemoved = listeners.remove(listener);
        sMap.put(requestCode, listeners);
        return itemRemoved;
    }

    /**
     * Returns false without asking when the permission is already granted (0 is the granted
     * result). Returns true once a request or a rationale dialog has been started; the actual
     * grant arrives later through the activity's permission-result callback.
     */
    public boolean askForPermission(String permission, Activity activity) {
        if (citrix.android.app.Activity.checkSelfPermission(activity, permission) == 0) {
            return false;
        }
        // For any permission other than the two known ones this is 0, and the resource lookups
        // below also give 0.
        int finalRequestCode = getRequestCodeFromPermissionId(permission);
        // When the system says a rationale is due, the request waits for the OK button of a
        // non-cancellable dialog built from the permission's name and description strings.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            String permissionName = citrix.android.app.Activity.getString(activity, getPermissionNameFromId(permission));
            String permissionDescription = citrix.android.app.Activity.getString(activity, getPermissionAccessDescriptionFromId(permission));
            DialogInterface.OnClickListener listener = getOnClickListenerForPermissionRationale(activity, permission, finalRequestCode);
            UserAlert.logAlertDialog(R.string.permission_access_title, getPermissionAccessDescriptionFromId(permission));
            Util.showAlertDialog(activity, citrix.android.app.Activity.getString(activity, R.string.permission_access_title, permissionName), permissionDescription, false, citrix.android.app.Activity.getString(activity, android.R.string.ok), listener);
        } else {
            activity.requestPermissions(new String[]{permission}, finalRequestCode);
        }
        return true;
    }

    /**
     * The settings branch runs whenever the system would not show a rationale; otherwise only a
     * "NotGranted" analytics event is sent. For location the settings branch logs
     * "LocationNotGrantedWithDontAskAgain".
     */
    public AlertDialog showSettingsDialogIfNeeded(String permission, Activity activity) {
        if (shouldShowSettingsDialog(activity, permission)) {
            AnalyticsHelper.sendEvent("WebViewEvents", "AppLevelPermissionSet", getPermissionEnglishNameFromId(permission) + "NotGrantedWithDontAskAgain", -1, activity);
            DialogInterface.OnClickListener listener = getOnClickListenerForDontAskAgain(activity);
            UserAlert.logAlertDialog(R.string.permission_error_title, R.string.permission_error_description);
            String permissionName = citrix.android.app.Activity.getString(activity, getPermissionNameFromId(permission));
            // Only skips showing a second dialog while one is on screen; the analytics event and
            // alert log above still fire on each call.
            if (!isShowingGoToSettingsDialog()) {
                sSettingsAlertDialog = Util.showAlertDialog(activity, citrix.android.app.Activity.getString(activity, R.string.permission_error_title), citrix.android.app.Activity.getString(activity, R.string.permission_error_description, permissionName), false, citrix.android.app.Activity.getString(activity, R.string.permission_app_settings), listener);
            }
        } else {
            AnalyticsHelper.sendEvent("WebViewEvents", "AppLevelPermissionSet", getPermissionEnglishNameFromId(permission) + "NotGranted", -1, activity);
        }
        // Any dialog shown is reachable only through sSettingsAlertDialog, because this method
        // returns null.
        return null;
    }

    /**
     * Builds a new listener bound to this activity, permission and code. The static field keeps
     * only the latest one.
     */
    public DialogInterface.OnClickListener getOnClickListenerForPermissionRationale(final Activity activity, final String permission, final int finalRequestCode) {
        sOnClickListenerForPermissionRationale = new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(23)
            public void onClick(DialogInterface dialog, int which) {
                activity.requestPermissions(new String[]{permission}, finalRequestCode);
            }
        };
        return sOnClickListenerForPermissionRationale;
    }

    public DialogInterface.OnClickListener getOnClickListenerForDontAskAgain(final Activity activity) {
        // Rebuilt on every call because it captures the activity. The static field only keeps the
        // latest one.
        sOnClickListenerForDontAskAgain = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system app-details settings screen for this package, where the user
                // can grant the permission by hand.
                Intent intent = citrix.android.content.Intent.createObject();
                citrix.android.content.Intent.setAction(intent, "android.settings.APPLICATION_DETAILS_SETTINGS");
                citrix.android.content.Intent.setData(intent, Uri.fromParts("package", citrix.android.app.Activity.getPackageName(activity), null));
                citrix.android.app.Activity.startActivity(activity, intent);
            }
        };
        return sOnClickListenerForDontAskAgain;
    }

    /**
     * Returns the string resource for the permission's display name, or 0 for any other
     * permission.
     */
    public int getPermissionNameFromId(String permissionId) {
        int permissionName;
        int index = -1;
        // The hashCode switch only picks a candidate, and equals confirms the exact string. A
        // different string with the same hash therefore leaves index at -1 and falls to the
        // default.
        switch (permissionId.hashCode()) {
            case -1888586689:
                if (permissionId.equals("android.permission.ACCESS_FINE_LOCATION")) {
                    index = 0;
                }
                break;
            case -406040016:
                if (permissionId.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    index = 1;
                }
                break;
        }
        switch (index) {
            case 0:
                permissionName = R.string.permission_location;
                break;
            case 1:
                permissionName = R.string.permission_storage;
                break;
            default:
                return 0;
        }
        return permissionName;
    }

    /**
     * Same lookup as getPermissionNameFromId, but returns the description resource shown in the
     * rationale dialog, or 0.
     */
    public int getPermissionAccessDescriptionFromId(String permissionId) {
        int permissionDescription;
        int index = -1;
        switch (permissionId.hashCode()) {
            case -1888586689:
                if (permissionId.equals("android.permission.ACCESS_FINE_LOCATION")) {
                    index = 0;
                }
                break;
            case -406040016:
                if (permissionId.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    index = 1;
                }
                break;
        }
        switch (index) {
            case 0:
                permissionDescription = R.string.permission_access_location_description;
                break;
            case 1:
                permissionDescription = R.string.permission_access_storage_description;
                break;
            default:
                return 0;
        }
        return permissionDescription;
    }

    /**
     * READ_EXTERNAL_STORAGE gives 2, which equals ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE. An
     * unknown permission gives 0, which none of the constants use.
     */
    public int getRequestCodeFromPermissionId(String permissionId) {
        int requestCode;
        int index = -1;
        switch (permissionId.hashCode()) {
            case -1888586689:
                if (permissionId.equals("android.permission.ACCESS_FINE_LOCATION")) {
                    index = 0;
                }
                break;
            case -406040016:
                if (permissionId.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    index = 1;
                }
                break;
        }
        switch (index) {
            case 0:
                requestCode = 1;
                break;
            case 1:
                requestCode = 2;
                break;
            default:
                return 0;
        }
        return requestCode;
    }

    /**
     * Returns "" for an unknown permission, so the analytics labels become just "NotGranted" or
     * "NotGrantedWithDontAskAgain".
     */
    public String getPermissionEnglishNameFromId(String permissionId) {
        String permissionName;
        int index = -1;
        switch (permissionId.hashCode()) {
            case -1888586689:
                if (permissionId.equals("android.permission.ACCESS_FINE_LOCATION")) {
                    index = 0;
                }
                break;
            case -406040016:
                if (permissionId.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    index = 1;
                }
                break;
        }
        switch (index) {
            case 0:
                permissionName = LOCATION_PERMISSION_ENGLISH_STRING;
                break;
            case 1:
                permissionName = STORAGE_PERMISSION_ENGLISH_STRING;
                break;
            default:
                return "";
        }
        return permissionName;
    }

    /**
     * True whenever the system would not show a rationale for this permission.
     */
    public boolean shouldShowSettingsDialog(Activity activity, String permission) {
        return !activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * False if no dialog has been shown yet. Being static, it works without the instance.
     */
    public static boolean isShowingGoToSettingsDialog() {
        return sSettingsAlertDialog != null && sSettingsAlertDialog.isShowing();
    }

    /**
     * Reverse of getRequestCodeFromPermissionId for codes 1 and 2. Any other code, including 3,
     * gives "".
     */
    public String getPermissionIdFromRequestCode(int requestCode) {
        String permissionString = "";
        switch (requestCode) {
            case 1:
                permissionString = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case 2:
                return "android.permission.READ_EXTERNAL_STORAGE";
        }
        return permissionString;
    }
}

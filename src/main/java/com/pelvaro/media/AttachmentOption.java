package com.pelvaro.media;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvaro.Log;

import java.util.ArrayList;

/**
 * SDK client attachment option base class
 */

public abstract class AttachmentOption implements Parcelable {
    private static final String TAG = "AttachmentOption";
    public static final String EXTRA_ATTACHMENT_OPTIONS = "com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS";

    private int mOptionId;
    private int mIconId;
    private int mNameString;

    /**
     * Application options can subclass this and add whatever methods required, but the
     * parent constructor must be called with a unique optionId, iconId defining the id of an icon and
     * nameString defining the id of the string id used as the name
     * @param optionId unique ID for option
     * @param iconId ID of icon resource
     * @param nameString ID of the string resource used as the name
     */
    public AttachmentOption(int optionId, int iconId, int nameString){
        mOptionId = optionId;
        mIconId = iconId;
        mNameString = nameString;
    }

    public int getOptionId(){
        return mOptionId;
    }

    public int getNameString(){
        return mNameString;
    }

    public int getIconId(){
        return  mIconId;
    }


    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor's read order (optionId, iconId, nameString),
     * or fields come back swapped.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOptionId);
        dest.writeInt(mIconId);
        dest.writeInt(mNameString);
    }

    /**
     * Reads in the same order writeToParcel writes. Subclasses that add fields must write and read
     * them after these three.
     */
    public AttachmentOption(Parcel in) {
        mOptionId = in.readInt();
        mIconId = in.readInt();
        mNameString = in.readInt();
    }

    /**
     * Must be implemented to handle the option when the user has clicked it. Each implmentation is unique to the action the option
     * represents.
     * @param activity Activity handling the click
     */
    public abstract void onClick(Activity activity);

    /**
     * Extracts an attachment ID, assuming it is the second path segment of the fileUri
     * @param fileUri content URI of the attachment
     * @return attachment ID, or -1 if it is not a number
     */
    protected Long getAttachmentIdFromUri(String fileUri) {
        // Stays -1 when the second path segment is not a number, for example "abc".
        long attachmentId = -1;
        try {
            attachmentId = Long.parseLong((Uri.parse(fileUri).getPathSegments().get(1)));
        } catch (NumberFormatException e) {
            Log.i(TAG,"Failed to get attachment ID from content URI");
        }
        return attachmentId;
    }

    /**
     * Helper method to populate the menu items
     * @param menu menu to populate
     * @param attachmentOptions a list of AttachmentOptions implemented by the application
     */
    public static void populateAttachmentOptions(Menu menu, ArrayList<AttachmentOption> attachmentOptions) {
        // The menu is cleared first, so a null list leaves it empty instead of keeping stale
        // items.
        menu.clear();
        if(attachmentOptions == null){
            return;
        }
        int count = 0;
        boolean bAttachMenuShowAsAction = false;

        for(AttachmentOption attachOpt: attachmentOptions){
            int optionId = attachOpt.getOptionId();
            // The order follows list position, so the first option gets 0 and the second gets 1.
            MenuItem menuItem = menu.add(Menu.NONE, optionId, count++, attachOpt.getNameString());
            menuItem.setIcon(attachOpt.getIconId());
            if (optionId == R.id.attachToMail) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // The flag only affects options later in the list. An openElsewhere placed before
                // attachToMail still gets the action bar slot.
                bAttachMenuShowAsAction = true;
            }
            else if (optionId == R.id.openElsewhere) {
                // show openElsewhere option as the Action bar icon only when attach to mail option is not shown
                if (!bAttachMenuShowAsAction) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }
}

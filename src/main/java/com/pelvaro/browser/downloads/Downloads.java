package com.pelvaro.browser.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the browser's download provider (DownloadProvider): its authority, content URIs,
 * columns and status values.
 */
public final class Downloads {
    public static final String AUTHORITY = "com.pelvaro.browser.downloads";

    private Downloads() {
    }

    public static final class Impl implements BaseColumns {
        /** Every download row; a single row is ALL_DOWNLOADS_CONTENT_URI/id. */
        public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");
        /** Credentials (host, realm, user, password) the downloads of a host authenticate with. */
        public static final Uri PASSWORDS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/passwords");

        public static final String COLUMN_URI = "uri";
        public static final String _DATA = "_data";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_MIME_TYPE = "mimetype";
        public static final String COLUMN_HEADERS = "headers";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_LAST_MODIFICATION = "lastmod";

        public static final String COLUMN_HOST = "host";
        public static final String COLUMN_REALM = "realm";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_PASSWORD = "password";

        /** The foreground counter that the activity state manager hands to the provider. */
        public static final String COLUMN_MIGRATION = "migration";

        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_UNKNOWN_ERROR = 491;

        public static boolean isStatusSuccess(int status) {
            return status >= 200 && status < 300;
        }

        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}

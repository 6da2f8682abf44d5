/*
 * Static helpers that map a MIME type to a drawable icon id, derive a MIME type from a path's
 * extension, turn a packed DOS date-time into a Date, delete a file or directory tree on a
 * background thread, format a byte count with localized unit strings, take the last path segment
 * and pick a default charset name from the device locale. The methods share no mutable state; the
 * MIME constants below are what connect getMimeType's results to the checks in getFileImage.
 */
package com.pelvaro.media.zip;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvaro.Log;
import com.pelvaro.media.R;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Util {
    private final static String TAG = "ZIP-Util";

    public static final String PPT = "application/vnd.ms-powerpoint";

    public static final String TXT = "text/plain";

    public static final String PDF = "application/pdf";

    public static final String DOC = "application/msword";

    public static final String EXCEL = "application/vnd.ms-excel";

    public static final String EXCELX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    public static final String RAR = "application/rar";

    public static final String EML = "message/rfc822";

    public static final String ZIP = "application/zip";

    public static final String ZIP_COMPRESSED = "application/x-zip-compressed";

    public static final String PSD = "image/x-photoshop";

    public static final String IMAGE = "image/.*";

    public static final String DOT = ".";

    public static final String AI = "application/ai";

    public static final String VIDEO = "video/.*";

    public static final String AUDIO = "audio/.*";

    /**
     * Tests run in a fixed order and the first match wins; null or empty input, or no match, gives
     * the unknown icon. IMAGE, AUDIO and VIDEO are regular expressions used with matches, so the
     * whole string must fit, as "image/png" does, and those three checks and the EML equals check
     * are case-sensitive while the others ignore case.
     */
    public static int getFileImage(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            if (PDF.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_pdf_svg;
            }
            if (mimeType.matches(IMAGE)) {
                return R.drawable.ico_wm_filetype_image_svg;
            }
            if (TXT.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_text_svg;
            }
            if (ZIP.equalsIgnoreCase(mimeType) || RAR.equalsIgnoreCase(mimeType) || ZIP_COMPRESSED.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_zip_svg;
            }
            if (DOC.equalsIgnoreCase(mimeType)
                    || DOCX.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_word_svg;
            }
            if (PPT.equalsIgnoreCase(mimeType)
                    || PPTX.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_powerpoint_svg;
            }
            if (EXCEL.equalsIgnoreCase(mimeType)
                    || EXCELX.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_excel_svg;
            }
            if (AI.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_illustrator_svg;
            }
            if (PSD.equalsIgnoreCase(mimeType)) {
                return R.drawable.ico_wm_filetype_photoshop_svg;
            }
            if (mimeType.matches(AUDIO)) {
                return R.drawable.ico_wm_filetype_audio_svg;
            }
            if (mimeType.matches(VIDEO)) {
                return R.drawable.ico_wm_filetype_video_svg;
            }
            if (EML.equals(mimeType)) {
                return R.drawable.ico_wm_filetype_eml_svg;
            }
        }
        return R.drawable.ico_wm_filetype_unknown_svg;
    }

    /**
     * get file mime type
     */
    public static String getMimeType(String path) {
        String type = null;
        // The last dot anywhere in the path is used, so "a/b.PDF" gives extension "PDF",
        // lowercased to "pdf" for the platform lookup; with no dot, or an extension the map does
        // not know, null is returned.
        int index = path.lastIndexOf(DOT);

        if (-1 != index) {
            String extension = path.substring(index + 1, path.length());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));
            // Covers platforms whose MimeTypeMap has no entry for "eml".
            if (type == null && extension.equalsIgnoreCase("eml")) {
                type = EML;
            }
        }

        return type;
    }

    /**
     * Unpacks the DOS layout: bits 25–31 are years since 1980, 21–24 the 1-based month (minus one
     * for Calendar's 0-based month), 16–20 the day, 11–15 the hour, 5–10 the minute and 0–4
     * seconds divided by two, so shifting left one and masking with 0x3e gives even seconds 0–62.
     * For example 0x00210000 gives 1 January 1980 00:00:00 in the default time zone.
     */
    public static Date dosToJavaTime(long dosTime) {
        return new GregorianCalendar(
                (int) (((dosTime >> 25) & 0x7f) + 1980),
                (int) (((dosTime >> 21) & 0x0f) - 1),
                (int) ((dosTime >> 16) & 0x1f),
                (int) ((dosTime >> 11) & 0x1f),
                (int) ((dosTime >> 5) & 0x3f),
                (int) ((dosTime << 1) & 0x3e)
                ).getTime();
    }

    /**
     * Returns at once; deletion happens later on a new thread, so callers cannot rely on the file
     * being gone, and failures are only logged.
     */
    public static void delete(final File file) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Deleting file: " + file.getPath());
                deleteFile(file);
            }

            // Depth-first: children are removed before their directory, since a non-empty
            // directory cannot be deleted; a null listing skips the children and leaves the
            // directory delete to fail and log.
            private void deleteFile(File file) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (null != files) {
                            for (File subFile : files) {
                                deleteFile(subFile);
                            }
                        }

                        if (!file.delete()) {
                            Log.w(TAG, "File deletion error"
                                    + file.getAbsolutePath());
                        }
                    } else {
                        if (!file.delete()) {
                            Log.w(TAG, "File deletion error"
                                    + file.getAbsolutePath());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Picks the unit by threshold: below 1 MiB uses KB, so 1536 gives "1.50 KB" and 512 gives
     * "0.50 KB"; below 1 GiB uses MB, so 5242880 gives "5.00 MB"; sizes of 1 TiB or more fall
     * through and return an empty string. The decimal separator follows the default locale.
     */
    public static String getStringSizeLengthFile(long size, Context context) {
        DecimalFormat df = new DecimalFormat("0.00");

        String sizeString = "";

        if ((float) size < 1024 * 1024) {
            sizeString = df.format((float) size / 1024) + " "
                    + citrix.android.content.Context.getString(context, R.string.wv_kb);
        } else if ((float) size < 1024 * 1024 * 1024) {
            sizeString = df.format((float) size / (1024 * 1024)) + " "
                    + citrix.android.content.Context.getString(context, R.string.wv_mb);
        } else if ((float) size < (long) 1024 * 1024 * 1024 * 1024) {
            sizeString = df.format((float) size / (1024 * 1024 * 1024)) + " "
                    + citrix.android.content.Context.getString(context, R.string.wv_gb);
        }

        return sizeString;
    }

    public static String getFileNameFromPath(String mPath) {
        // split drops trailing empty segments, so "dir/sub/" yields "sub"; input without a slash
        // is returned whole.
        String[] elements = mPath.split("/");
        return elements[elements.length - 1];
    }

    /**
     * Chinese variants are chosen by country alone (CN gives GBK; TW, MO or HK give Big5), while
     * Japanese and Korean need an exact match with the language-only or JP/KR locale; anything
     * unmatched keeps Cp850.
     */
    public static final String getDefaultCharset() {
        Locale locale = Locale.getDefault();
        String charsetName = "Cp850";
        if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(locale.getCountry())) {
            charsetName = "GBK";
        } else if (Locale.TAIWAN.getCountry().equals(locale.getCountry()) || "MO".equals(locale.getCountry())
                || "HK".equals(locale.getCountry())) {
            charsetName = "Big5";
        } else if (Locale.JAPANESE.equals(locale) || Locale.JAPAN.equals(locale)) {
            charsetName = "MS932";
        } else if (Locale.KOREA.equals(locale) || Locale.KOREAN.equals(locale)) {
            charsetName = "ms949";
        } else if (locale.getLanguage().equals("iw") || locale.getLanguage().equals("he")) {
            charsetName = "cp862";
        } else if (locale.getLanguage().equals("ru")) {
            charsetName = "cp866";
        } else if (locale.getLanguage().equals("tr")) {
            charsetName = "cp857";
        }
        // Falls back to UTF-8 when the runtime does not provide the chosen code page.
        if (!Charset.isSupported(charsetName)) {
            charsetName = "UTF-8";
        }
        return charsetName;
    }

}

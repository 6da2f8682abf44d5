/*
 * Keeps a set of preferred-activity entries in an XML file in the app's files directory and
 * answers which component to use for a given filter. Each entry is built from a component name, a
 * match value and an intent filter. getInstance builds one shared instance and loads the file
 * once. After that, getList and getPreferredPackage reload the set from disk on every call, so the
 * file rather than memory decides their results. addPreferredActivity and write serialize the
 * in-memory set back to disk, keeping a backup of the last good copy while the new one is written.
 */
package com.pelvaro.common.activitylauncher;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Xml;

import com.pelvaro.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PreferredActivityParser {
    private static final String TAG = PreferredActivityParser.class.getName();

    // We store the preferred package in this file in the app's files directory.
    private static final String FILENAME = "preferredPackage.xml";

    // Backup of the preferred package file, kept while a new one is being written.
    private static final String BACKUP_FILENAME = "preferredPackage-backup.xml";

    /**
     * Tag names shared by reading and writing. The root is preferred-activity and entries are item
     * elements with name, match and filter children. A filter holds action, category, type and
     * scheme children.
     */
    protected static final String PREFERRED_ACTIVITY = "preferred-activity";
    protected static final String ITEM = "item";
    protected static final String NAME = "name";
    protected static final String FILTER = "filter";
    protected static final String ACTION = "action";
    protected static final String CATEGORY = "category";
    protected static final String TYPE = "type";
    protected static final String SCHEME = "scheme";

    /**
     * The match tag holds the item's match value as a decimal integer.
     */
    private static final String MATCH = "match";

    private Context mContext;

    /**
     * getList hands out this very set. The next refresh clears it in place before parse swaps in a
     * new set, so a caller's reference ends up empty.
     */
    private HashSet<PreferredActivityItem> mPreferredList = new HashSet<PreferredActivityItem>();

    /**
     * Static shared instance, set only by getInstance.
     */
    private static PreferredActivityParser instance;

    private static final String FILE_SCHEME = "file";
    private static final String CONTENT_SCHEME = "content";    

    /**
     * A missing file leaves the list empty. A read or parse failure propagates out of the
     * constructor, so getInstance stores nothing and the next call tries again.
     */
    private PreferredActivityParser(Context context) throws FileNotFoundException, XmlPullParserException, IOException {
        mContext = context;
        File preferredFile = getFile();

        if (preferredFile.exists()) {
            parse(new FileInputStream(preferredFile));
        }

    }

    public static synchronized PreferredActivityParser getInstance(Context context) throws FileNotFoundException,
    XmlPullParserException, IOException {

        if (instance == null) {
            // The application context is stored rather than the caller's context, because the
            // instance is held in a static field for the life of the process.
            instance = new PreferredActivityParser(citrix.android.content.Context.getApplicationContext(context));
        }

        return instance;
    }

    private synchronized void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document. nextTag then moves to
            // the root start tag, where readPreferredActivity expects to begin.
            parser.setInput(in, null);
            parser.nextTag();
            mPreferredList = readPreferredActivity(parser);
        } finally {
            // Callers pass a freshly opened FileInputStream, so it is closed here even when
            // parsing throws.
            in.close();
        }
    }

    /**
     * Returns the live field after rebuilding it from disk.
     */
    public HashSet<PreferredActivityItem> getList() {
        refreshList();
        return mPreferredList;
    }

    private void refreshList () {

        // Disk is the source of truth. Items added in memory but never written are dropped, and a
        // missing file leaves the list empty. If the file fails to parse, the previous list is kept.
        HashSet<PreferredActivityItem> previous = new HashSet<PreferredActivityItem>();
        if (mPreferredList != null) {
            previous.addAll(mPreferredList);
            // Clearing in place means the list stays empty when no file exists.
            mPreferredList.clear();
        }

        File preferredFile = getFile();

        if (preferredFile.exists()) {
            try {
                parse(new FileInputStream(preferredFile));
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while refreshing preferred activity list: " + e.getMessage());
                // parse assigns the field only after a full successful read, so here the field is
                // still the cleared set and the copy is put back. This also covers a
                // NumberFormatException from a bad match value.
                mPreferredList.addAll(previous);
            }
        }
    }

    /**
     * Returns the component name of the first item whose filter equals test and that passes the
     * host and scheme checks, or null when none does. HashSet order is unspecified, so if several
     * items pass, which one wins is not fixed.
     */
    public String getPreferredPackage (CtxIntentFilter test) {
        refreshList();
        String p = null;

        for (PreferredActivityItem pI : mPreferredList) {
            // The host check that follows applies only when the stored match is in the type
            // category. For example, a match of 0x608000 masks to 0x600000 (MATCH_CATEGORY_TYPE),
            // so hosts must be equal; any other category skips the host comparison.
            if (pI.getFilter().equals(test)) {
                // 3 selects the host iterator of CtxIntentFilter
                if (((pI.getMatch()&IntentFilter.MATCH_CATEGORY_MASK) != IntentFilter.MATCH_CATEGORY_TYPE) || pI.getFilter().isIteratorEqual(test, 3)) {
                    // continue keeps searching the remaining items instead of giving up.
                    if (!schemeMatches(pI.getFilter(), test, pI.getMatch())) {
                        continue;
                    }
                    p = pI.getComponentName();
                    break;
                }
            }
        }
        return p;
    }

    /**
     * Schemes must be equal unless the match is in the type category and the test filter either
     * has no scheme or has file or content as its first scheme. Example: a type match with test
     * scheme "content" returns true without comparing, while the same match with "http" compares
     * the scheme iterators.
     */
    private boolean schemeMatches(CtxIntentFilter f1, CtxIntentFilter test, int match) {
        // 4 selects the scheme iterator of CtxIntentFilter
        if ((match&IntentFilter.MATCH_CATEGORY_MASK) != IntentFilter.MATCH_CATEGORY_TYPE 
                || (test.countDataSchemes() > 0 && !FILE_SCHEME.equals(test.getDataScheme(0)) && !CONTENT_SCHEME.equals(test.getDataScheme(0))))
            return f1.isIteratorEqual(test, 4);
        else
            return true;
    }

    /**
     * Expects the parser on the root start tag and reads children until the root's end tag. It
     * collects item elements and skips any other element along with its contents. Duplicate items
     * collapse according to the item's equals.
     */
    private HashSet<PreferredActivityItem> readPreferredActivity(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashSet<PreferredActivityItem> entries = new HashSet<PreferredActivityItem>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(ITEM)) {
                entries.add(readItem(parser));
            } else {
                skip(parser);
            }
        }
        return entries;

    }

    /**
     * Counts nested start and end tags from the current start tag. It returns with the parser on
     * the matching end tag, so the caller's next() moves to the following sibling. For
     * <a><b/></a>, depth goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    // Parses the contents of an item. Reads its name, match and filter tags; other tags are ignored.
    private PreferredActivityItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Name and filter stay null when their tags are absent.
        parser.require(XmlPullParser.START_TAG, null, ITEM);
        String name = null;
        CtxIntentFilter filter = null;
        String match = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (NAME.equals(tag)) {
                name = readTag(parser, NAME);
            } else if (MATCH.equals(tag)) {
                match = readTag(parser, MATCH);
            } else if (FILTER.equals(tag)) {
                filter = readFilter(parser);
            }
        }
        // parseInt throws NumberFormatException when the match tag is missing (null) or not
        // numeric.
        return new PreferredActivityItem(name, filter, Integer.parseInt(match));
    }

    /**
     * Writes only when the set reports the item as new; equality is decided by
     * PreferredActivityItem. There is no refresh first, so the file becomes whatever the last load
     * held plus this item.
     */
    public void addPreferredActivity (PreferredActivityItem item) {
        if (mPreferredList.add(item)) {
            write();
        }
    }

    /**
     * Children may come in any order, and repeated tags add more values. A type rejected as a
     * malformed MIME type is logged and dropped, and the rest of the filter still loads.
     */
    private CtxIntentFilter readFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FILTER);
        CtxIntentFilter f = new CtxIntentFilter();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (ACTION.equals(tag)) {
                f.addAction(readTag(parser, tag));
            } else if (CATEGORY.equals(tag)) {
                f.addCategory(readTag(parser, tag));
            } else if (TYPE.equals(tag)) {
                try {
                    f.addDataType(readTag(parser, tag));
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            } else if (SCHEME.equals(tag)) {
                f.addDataScheme(readTag(parser, tag));
            }
        }

        return f;
    }

    // Reads the text content of a simple tag.
    private String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String link = readText(parser);
        // The end-tag check confirms the tag held only text, since readText leaves the parser on
        // the end tag.
        parser.require(XmlPullParser.END_TAG, null, tag);
        return link;
    }


    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An element with no text, such as <name/>, yields an empty string and leaves the parser
        // already on its end tag. After a text event, nextTag advances to that end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private File getFile() {
        // Path is the files directory plus separator plus the file name.
        return new File(citrix.android.content.Context.getFilesDir(mContext) + File.separator + FILENAME);
    }

    private File getBackupFile() {
        return new File(citrix.android.content.Context.getFilesDir(mContext) + File.separator + BACKUP_FILENAME);
    }

    /**
     * Replaces the file with the whole in-memory set. Before writing, an existing file is first
     * moved to the backup name, or deleted if a backup already exists.
     */
    public synchronized void write() {
        File file = getFile();
        File backupFile = getBackupFile();
        // Always write to disk with the new settings

        // In this case, the backup file is it's the last known good
        // If the current file and the backup exists then the system crashed
        // while writing the current file. The backup should still be here
        // so the current file will be ignored.
        if (file.exists()) {
            if (!backupFile.exists()) {
                // Backup file did not exist, rename the file to get the backup
                if (!file.renameTo(backupFile)) {
                    Log.d(TAG, "Unable to rename file to backup");
                    // If the current file cannot be moved aside, nothing is written and the old
                    // file stays in place.
                    return;
                }
            } else {
                // Both the original and backup files are here
                if (!file.delete()) {
                    Log.d(TAG, "Failed to delete preferred package file");
                }
                Log.d(TAG, "Dropping earlier preferences and writing new");
            }
        }

        // Write the current preferred activities
        FileOutputStream fileOutput = null;
        BufferedOutputStream bufferedOut = null;
        try {
            fileOutput = new FileOutputStream(file);
            bufferedOut = new BufferedOutputStream(fileOutput);

            XmlSerializer out = Xml.newSerializer();
            out.setOutput(bufferedOut, "utf-8");
            out.startDocument(null, true);

            // Turns on indented output for the document body.
            out.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            out.startTag(null, PREFERRED_ACTIVITY);

            writePreferredActivities(out);

            out.endTag(null, PREFERRED_ACTIVITY);
            out.endDocument();

            bufferedOut.flush();
            // The file descriptor is synced before the backup is deleted, so the backup disappears
            // only once the new data is on disk. If an IOException occurs earlier, the backup
            // remains, and the next write deletes the partial file and keeps that backup.
            sync(fileOutput);
            bufferedOut.close();
            backupFile.delete();

        } catch (IOException e) {
            Log.w(TAG, "Unable to write preferred package file", e);
        } finally {
            if (bufferedOut != null)
                try {
                    bufferedOut.close();
                } catch (IOException ex) {
                }

            if (fileOutput != null)
                try {
                    fileOutput.close();
                } catch (IOException ex) {
                }
        }
    }

    /**
     * For each item, writes name, then match, then a filter with actions, categories, types and
     * schemes in that order; readFilter accepts any order. Null iterators and empty strings
     * produce no tags.
     */
    private void writePreferredActivities(XmlSerializer out) throws IllegalArgumentException, IllegalStateException, IOException {
        for (PreferredActivityItem item : mPreferredList) {
            out.startTag(null, ITEM);
            out.startTag(null, NAME);
            out.text(item.getComponentName());
            out.endTag(null, NAME);

            out.startTag(null, MATCH);
            out.text(Integer.toString(item.getMatch()));
            out.endTag(null, MATCH);

            out.startTag(null, FILTER);
            CtxIntentFilter filter = item.getFilter();
            Iterator<String> actionsIterator = filter.actionsIterator();

            if (actionsIterator != null) {
                while (actionsIterator.hasNext()) {
                    String action = actionsIterator.next();
                    if (!TextUtils.isEmpty(action)) {
                        out.startTag(null, ACTION);
                        out.text(action);
                        out.endTag(null, ACTION);
                    }
                }
            }

            Iterator<String> categoriesIterator = filter.categoriesIterator();

            if (categoriesIterator != null) {
                while (categoriesIterator.hasNext()) {
                    String category = categoriesIterator.next();
                    if (!TextUtils.isEmpty(category)) {
                        out.startTag(null, CATEGORY);
                        out.text(category);
                        out.endTag(null, CATEGORY);
                    }
                }
            }

            Iterator<String> typesIterator = filter.typesIterator();

            if (typesIterator != null) {
                while (typesIterator.hasNext()) {
                    String type = typesIterator.next();
                    if (!TextUtils.isEmpty(type)) {
                        out.startTag(null, TYPE);
                        out.text(type);
                        out.endTag(null, TYPE);
                    }
                }
            }

            Iterator<String> schemesIterator = filter.schemesIterator();

            if (schemesIterator != null) {
                while (schemesIterator.hasNext()) {
                    String scheme = schemesIterator.next();
                    if (!TextUtils.isEmpty(scheme)) {
                        out.startTag(null, SCHEME);
                        out.text(scheme);
                        out.endTag(null, SCHEME);
                    }
                }
            }
            out.endTag(null, FILTER);

            out.endTag(null, ITEM);
        }
    }

    /**
     * Empties the in-memory list and deletes both files. delete also returns false when a file is
     * already absent, so these messages appear after an ordinary clear as well.
     */
    public void clearAll () {
        if (mPreferredList != null) {
            mPreferredList.clear();
        }

        if (!getFile().delete()) {
            Log.d(TAG, "Failed to delete preferred package file");
        }

        if (!getBackupFile().delete()) {
            Log.d(TAG, "Failed to delete backup preferred package file");
        }
    }

    // Given a FileOutputStream, force sync the file (so it goes to disk)
    private boolean sync (FileOutputStream stream) 
    {
        // Returns true for a null stream and false only when getFD or sync throws; write ignores
        // the result.
        try {
            if (stream != null) {
                stream.getFD().sync();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }
}

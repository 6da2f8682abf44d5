/*
 * Shows the contents of a zip archive whose path arrives in the launching intent. On create, a
 * background task opens and validates the archive and splits each entry name into path segments to
 * build a Graph. It then stores the Graph and the ZipFile on the activity before a
 * FileExplorerFragment is attached, and that fragment reads them back through getGraph and
 * getZipFile. If no Graph could be built, the file is passed to openWithOtherApps instead. The
 * extracted-files folder is cleared on create, on every back press and on destroy, unless the
 * intent's delete extra is false.
 */
package com.pelvaro.media.zip;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import citrix.android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.common.ProgressFragment;
import com.pelvaro.common.activitylauncher.CtxIntentChooserActivity;
import com.pelvaro.media.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipViewer extends CtxIntentChooserActivity implements
        FileExplorerFragment.FileExplorerFragmentCallback {

    static final String TAG = ZipViewer.class.getName();
    private Graph mGraph;
    ZipFile mZipfile;
    public String mFilename;
    /**
     * Static, so it is shared by every ZipViewer instance; when set, it receives the charset name
     * chosen in doInBackground on the background thread.
     */
    public static CallBackZipGaGs mCallBackZipGaGs = null;
    Activity mActivity;
    public static String FILE_NAME = "fileName";
    public static String FILE_PATH = "filePath";
    public static String ZIP_FOLDER = "zip";
    public static final String DELETE = "delete";
    /**
     * Stays "UTF-8" unless doInBackground switches to Util.getDefaultCharset() for a non-UTF-8
     * archive on a non-English device; whichever value is current is reported to mCallBackZipGaGs.
     */
    private String mZipGaGsEncoding = "UTF-8";

    public interface CallBackZipGaGs
    {
        public void getZipGaGsEncodingString(String encoding);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        mActivity = this;

        // Runs before the new archive is opened, so files left from an earlier session do not mix
        // with this one.
        deleteExtractedFiles();

        mFilename = Intent.getStringExtra(mIntent, FILE_NAME);
        String filePath = Intent.getStringExtra(mIntent, FILE_PATH);

        // Only an ACTION_VIEW intent with a non-empty path goes on to parsing; any other intent
        // shows a toast and closes the activity.
        if (android.content.Intent.ACTION_VIEW.equals(Intent.getAction(mIntent))
                && !TextUtils.isEmpty(filePath)) {
            CreateGraphTask task = new CreateGraphTask(filePath, true);
            task.execute();
            initializeActionBar(getSupportActionBar());
        } else {
            Toast.makeText(citrix.android.app.Activity.getApplicationContext(this), R.string.wv_filePathMissing,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Turns an unreadable archive into a ZipException, so doInBackground's catch leaves the Graph
     * null and onPostExecute falls back to other apps.
     */
    private void checkValidZipFile(final String filePath, final ZipFile zipFile)
            throws ZipException {
        if (!zipFile.isValidZipFile()) {
            Log.w(TAG, "Invalid Zip file: " + filePath);
            throw new ZipException("Invalid Zip file");
        } else {
            Log.d(TAG, "Valid Zip file: " + filePath);
        }
    }

    protected void initFragment(Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The class-name tag is the key that ctx_onBackPressed and onMAMActivityResult use to find
        // this fragment again.
        transaction.replace(R.id.zip_fragment_placeholder, fragment, FileExplorerFragment.class.getName());
        transaction.commit();
    }

    @Override
    public void ctx_onBackPressed() {
        // Back is offered to the explorer fragment first, and the activity handles it only when
        // the fragment returns false. Extracted files are deleted after every back press in either
        // branch.
        if (getFragmentManager().findFragmentByTag(FileExplorerFragment.class.getName()) != null) {
            FileExplorerFragment fragment = (FileExplorerFragment) getFragmentManager()
                    .findFragmentByTag(FileExplorerFragment.class.getName());
            boolean result = fragment.backPressed();
            if (!result)
                super.ctx_onBackPressed();
        } else {
            super.ctx_onBackPressed();
        }
        deleteExtractedFiles();
    }

    @Override
    public void onMAMDestroy() {
        deleteExtractedFiles();
        super.onMAMDestroy();

    }

    /**
     * Sets the Graph for the current instance
     */
    void setGraph(Graph gph) {
        mGraph = gph;
    }

    /**
     * Saves the Zip file for the current instance
     */
    public void setZip(ZipFile zipfile) {
        mZipfile = zipfile;
    }

    @Override
    public ZipFile getZipFile() {
        return mZipfile;
    }

    @Override
    public Graph getGraph() {
        return mGraph;
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Results go to the explorer fragment when one is attached; otherwise the base class
        // handles them.
        FileExplorerFragment fragment = (FileExplorerFragment) getFragmentManager()
                .findFragmentByTag(FileExplorerFragment.class.getName());

        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onMAMActivityResult(requestCode, resultCode, data);
        }
    }

    private File getZipFileFile() {
        // Resolves to "<filesDir>/zip", the folder that deleteExtractedFiles removes.
        return new File(citrix.android.app.Activity.getFilesDir(this).getPath() + File.separator + ZIP_FOLDER);
    }

    private void deleteExtractedFiles() {
        // The extra defaults to true, so cleanup happens unless the caller explicitly passes
        // delete=false.
        boolean delete = Intent.getBooleanExtra(getIntent(), DELETE, true);
        if (delete && getZipFileFile().exists()) {
            Util.delete(getZipFileFile());
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
    }

    class CreateGraphTask extends AsyncTask<Void, Void, Graph> {

        private String mPath;
        private boolean mShowProgress;

        public CreateGraphTask(String path, boolean shouldShowProgress) {
            mPath = path;
            mShowProgress = shouldShowProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The layout is set here, on the main thread before parsing, so the fragment
            // placeholder exists by the time initFragment runs.
            setContentView(R.layout.wv_zip_view);

            if (mShowProgress) {
                ProgressFragment.showProgress(ZipViewer.this,
                        citrix.android.app.Activity.getString(ZipViewer.this, R.string.wv_please_wait))
                        .setOnBackPressed(new ProgressFragment.CALLBACK() {
                            @Override
                            public void onBackPressed() {
                                // Backing out of the progress screen finishes the activity;
                                // onPostExecute then sees isFinishing() and attaches no fragment.
                                ZipViewer.this.finish();
                            }
                        });
            }
        }

        @Override
        protected Graph doInBackground(Void... voids) {
            Graph graph = null;
            ZipFile zipFile;
            try {
                // The archive is first opened with the library's default charset, and this ZipFile
                // is kept when the check below does not apply.
                zipFile = new ZipFile(mPath);
                checkValidZipFile(mPath, zipFile);
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                // If File name is in non-UTF8 encoded and mobile device
                // language is other than ENGLISH then reset the charset to default
                if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())
                        && fileHeaders != null && fileHeaders.size() > 0 && !fileHeaders.get(0)
                        .isFileNameUTF8Encoded()) {
                    zipFile = new ZipFile(mPath);
                    mZipGaGsEncoding = Util.getDefaultCharset();
                    zipFile.setCharset(Charset.forName(mZipGaGsEncoding));
                    checkValidZipFile(mPath, zipFile);
                    fileHeaders = zipFile.getFileHeaders();
                }

                if (mCallBackZipGaGs != null)
                {
                    mCallBackZipGaGs.getZipGaGsEncodingString(mZipGaGsEncoding);
                }

                if (fileHeaders != null) {
                    graph = new Graph();
                    for (FileHeader fileHeader : fileHeaders) {
                        // The separator is quoted so it is matched literally. Java's split drops
                        // trailing empty segments, so "docs/ a.txt" becomes ["docs", "a.txt"]
                        // after trimming, and a directory entry "docs/" becomes ["docs"].
                        String separator = Pattern.quote(File.separator);
                        String[] path = fileHeader.getFileName().split(separator);
                        for (int i = 0; i < path.length; i++) {
                            path[i] = path[i].trim();
                        }
                        graph.insertPath(path, fileHeader);
                    }
                }
                // Reached only when no ZipException was thrown. If the headers list is null, the
                // ZipFile is still stored but the Graph stays null.
                setZip(zipFile);
            } catch (ZipException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            // Runs even after a failure, so a name taken from the path's last element is always
            // available when the intent did not supply one.
            if (TextUtils.isEmpty(mFilename)) {
                mFilename = Util.getFileNameFromPath(mPath);
            }
            return graph;
        }

        @Override
        protected void onPostExecute(Graph graph) {
            super.onPostExecute(graph);
            // The progress screen is removed in every case before the result is used.
            ProgressFragment.stopProgress(ZipViewer.this);
            if (!isFinishing()) {
                if (graph != null) {
                    setGraph(graph);
                    FileExplorerFragment explorerFragment = FileExplorerFragment
                            .newInstance(mFilename, citrix.android.app.Activity.getApplicationContext(ZipViewer.this));
                    explorerFragment.setCallback(ZipViewer.this);
                        // The fragment's title bar is hidden whenever mAttachmentOptionsCallback
                        // is set.
                        if (mAttachmentOptionsCallback != null) {
                            explorerFragment.mHideTitleBar = true;
                        }
                    initFragment(explorerFragment);
                } else {
                    // A null Graph means the archive was invalid or unreadable, or had no header
                    // list.
                    openWithOtherApps();
                }
            }
        }
    }

}

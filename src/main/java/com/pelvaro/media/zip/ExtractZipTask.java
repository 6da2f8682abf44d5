/*
 * Extracts one zip entry on a background thread into a destination folder under a random name,
 * with a progress dialog shown while it runs. The constructor supplies the archive, entry, folder
 * and callback. doInBackground builds the output path and extracts the entry. onPostExecute hides
 * the progress and, if the activity is still there and not finishing, reports success or failure
 * to the callback.
 */
package com.pelvaro.media.zip;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.Log;
import com.pelvaro.common.ProgressFragment;
import com.pelvaro.media.R;
import com.pelvaro.media.server.WorxView;

import java.io.File;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ExtractZipTask extends AsyncTask<Void, Void, Boolean> {
  private Activity mActivity;
  private String mDest;

  ZipFile mZipFile;

  private FileHeader mFileHeader;

  /**
   * Receives the result on the UI thread from onPostExecute; its onFail gets the error text and
   * the intended output path.
   */
  ZipInterface.ExtractZipCallback mExtractZipCallback;

  /**
   * Holds the ZipException message from a failed extraction and stays null on success.
   */
  private String mError;

  /**
   * Set before extraction starts, so a failed run still reports the intended path and a caller can
   * delete a partially written file.
   */
  private String mPath;

  private static final String TAG = ExtractZipTask.class.getName();

  public ExtractZipTask(Activity activity, ZipFile zipFile, String target, ZipInterface.ExtractZipCallback extractZipCallback, FileHeader fileHeader) {
    mActivity = activity;
    mDest = target;
    mExtractZipCallback = extractZipCallback;
    mZipFile = zipFile;
    mFileHeader = fileHeader;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // A back press while the dialog is up calls cancel(true), which interrupts the background
    // thread.
    ProgressFragment.showProgress(mActivity,
            citrix.android.app.Activity.getString(mActivity, R.string.wv_please_wait)).setOnBackPressed(new ProgressFragment.CALLBACK() {
      @Override
      public void onBackPressed() {
        cancel(true);
      }
    });
  }

  /**
   * Returns the filename extension for the given file name e.g. for "aaa.bbb.png" will return
   * "png" and for "Makefile" will return null. This will return the extension
   * in all smalls case for any given name e.g. in case "aaa.BBB.PNg" this will return "png"
   */
  public static String getFilenameExtension(String name) {
    // A leading dot only, as in ".profile", gives periodPos 0 and returns null, and so does a
    // trailing dot as in "a." (periodPos equals length - 1). For "aaa.bbb.png", periodPos is 7 and
    // the length is 11, so "png" is returned.
    if (!TextUtils.isEmpty(name)) {
      int periodPos = name.lastIndexOf('.');
      if (periodPos > 0 && periodPos < name.length() - 1) {
        return name.substring(periodPos + 1).toLowerCase(Locale.getDefault());
      }
    }
    return null;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      String extension = getFilenameExtension(mFileHeader.getFileName());
      // URL_SAFE Base64 uses '-' and '_' instead of '+' and '/', so the random name has no path
      // separators, and NO_WRAP keeps it on one line.
      String filename = Base64.encodeToString(WorxView.getInstance(mActivity).getRandomBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
      if (!TextUtils.isEmpty(extension)) {
        // The entry's extension is kept so the extracted file still carries its type; names
        // without one get no suffix.
        filename += "." + extension;
      }
      mPath = mDest + File.separator + filename;
      mZipFile.extractFile(mFileHeader, mDest, filename);
    } catch (ZipException e) {
      mError = e.getLocalizedMessage();
      Log.e(TAG, mError);
      if (mFileHeader.isEncrypted()) {
        // Clears a password that failed on an encrypted entry so it is not reused by the next
        // extraction from the same ZipFile.
        mZipFile.setPassword(null);
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    ProgressFragment.stopProgress(mActivity);
    // Skips the callback when the activity is gone or finishing, because callbacks open dialogs
    // and start activities from it.
    if (null != mActivity) {
      if (!mActivity.isFinishing()) {
        if (result) {
          if (TextUtils.isEmpty(mPath)) {
            mExtractZipCallback.onFail(mError, mPath);
          } else {
            mExtractZipCallback.onSuccess(mPath, mFileHeader.getFileName());
          }
        } else {
          mExtractZipCallback.onFail(mError, mPath);
        }
      }
    }
  }
}

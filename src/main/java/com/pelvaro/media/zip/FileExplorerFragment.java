/*
 * Shows the entries of a zip archive as a list, one directory level at a time, and opens a chosen
 * file after extracting it. The host supplies the directory graph and the archive through a
 * callback that must be set before the view is created; until then the list has no adapter.
 * Tapping a directory swaps in a freshly inflated list with slide animations. Tapping a file
 * extracts it with an asynchronous task, asking for a password first when the entry is encrypted
 * and asking again after a wrong password. The extracted file is then handed to a viewer through a
 * content URI, and extracted paths are cached per entry name for reuse while the file still
 * exists.
 */
package com.pelvaro.media.zip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pelvaro.Log;
import com.pelvaro.common.SharefileUtils;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.media.R;
import com.pelvaro.media.server.WorxView;
import com.microsoft.intune.mam.client.app.MAMFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class FileExplorerFragment extends MAMFragment implements AdapterView.OnItemClickListener, ZipInterface.ExtractZipCallback {

  /**
   * Key under which newInstance stores the archive name in the fragment arguments, read back by
   * initializeFileName.
   */
  private static final String FILE_NAME = "filename";

  /**
   * Read only in onMAMCreateView, so it has an effect only when set before the view is created.
   */
  protected boolean mHideTitleBar = false;

  private String mFileName;

  /**
   * Static, so every instance shares the application context set by the latest newInstance call;
   * openFile uses it to reach WorxView, and it stays null if null was passed.
   */
  private static Context mContext;

  private FileExplorerAdapter mAdapter;

  private ListView mListView;

  /**
   * The list's parent and its child index are recorded once in onMAMCreateView so moveToNode can
   * insert each replacement list into the same slot.
   */
  private ViewGroup mListViewParent;

  private int mListViewIndex;

  private Animation mSlideRightOutAnim;

  private Animation mSlideLeftOutAnim;

  private Animation mSlideRightInAnim;

  private Animation mSlideLeftInAnim;

  /**
   * Extraction target, built in onMAMAttach as the app files directory plus ZipViewer.ZIP_FOLDER.
   */
  private String mDestFolder;

  private TextView mTitle;

  private static final int REQUEST_CODE = 1;

  /**
   * Cache keyed by the entry name from its FileHeader, so entries with the same name share one
   * slot and the later extraction replaces the earlier one.
   */
  private HashMap<String, OpenedFileData> mOpenedFilesData = new HashMap<String, OpenedFileData>();

  static final String TAG = FileExplorerFragment.class.getName();

  /**
   * Matched as a substring of extraction error messages in extractFailed, which then asks for the
   * password again.
   */
  public static String WRONG_PASSWORD = "Wrong Password";

  private static final CharSequence UNSUPPORTED_COMPRESSION = "compression type not supported";

  /**
   * Default callback returns null for both, so the adapter is not built and backPressed returns
   * false until setCallback installs a real one.
   */
  FileExplorerFragmentCallback mCallback = new FileExplorerFragmentCallback() {
    @Override
    public Graph getGraph() {
      return null;
    }

    @Override
    public ZipFile getZipFile() {
      return null;
    }
  };

  public static FileExplorerFragment newInstance(String fileName, Context context) {
    // A null context leaves mContext null; otherwise the application context is kept, so the
    // static field does not hold an activity.
    mContext = context != null ? context.getApplicationContext() : null;
    Bundle bundle = new Bundle();
    // The name goes into the arguments bundle rather than a field, so the framework restores it
    // when it recreates the fragment.
    bundle.putString(FILE_NAME, fileName);
    FileExplorerFragment fragment = new FileExplorerFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Lazy, read-once initialisation: after the first call the cached name is returned. It requires
   * arguments set by newInstance; without them getArguments returns null.
   */
  private void initializeFileName() {
    if (mFileName != null) {
      return;
    }
    Bundle args = getArguments();
    mFileName = args.getString(FILE_NAME);
  }

  public String getFileName() {
    initializeFileName();
    return mFileName;
  }

  public void setCallback(FileExplorerFragmentCallback callback) {
    // A null callback is ignored, so the previous one, or the default, stays in place.
    if (callback != null)
      mCallback = callback;
  }

  @Override
  public void onMAMAttach(Activity activity) {
    super.onMAMAttach(activity);
    mSlideRightOutAnim = AnimationUtils.loadAnimation(activity, R.anim.wv_slide_right_out);
    mSlideLeftOutAnim = AnimationUtils.loadAnimation(activity, R.anim.wv_slide_left_out);
    mSlideRightInAnim = AnimationUtils.loadAnimation(activity, R.anim.wv_slide_right_in);
    mSlideLeftInAnim = AnimationUtils.loadAnimation(activity, R.anim.wv_slide_left_in);
    // Example: a files directory of /data/app/files gives /data/app/files plus a separator plus
    // ZipViewer.ZIP_FOLDER as the place every extraction writes to.
    mDestFolder = citrix.android.app.Activity.getFilesDir(getActivity()) + File.separator + ZipViewer.ZIP_FOLDER;
  }

  @Override
  public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.wv_file_explorer, container, false);
    mListView = (ListView) citrix.android.view.View.findViewById(view,R.id.explorer_list_view);
    mTitle = (TextView) citrix.android.view.View.findViewById(view,R.id.zip_title);
    ImageButton back = (ImageButton) citrix.android.view.View.findViewById(view,R.id.image_back);
    ImageButton share = (ImageButton) citrix.android.view.View.findViewById(view,R.id.image_share);

    // Recorded before any navigation so replacement lists keep the original list's position among
    // its siblings.
    mListViewParent  = (ViewGroup)mListView.getParent();
    mListViewIndex = citrix.android.view.ViewGroup.indexOfChild(mListViewParent, mListView);

    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Back delegates to the activity, whose handling may call backPressed to move up one
        // level.
        getActivity().onBackPressed();
      }
    });

    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });

    Graph graph = mCallback.getGraph();
    // The adapter exists only when the callback already returns a graph; otherwise the list stays
    // empty and onItemClick is never reached.
    if (null != graph) {
      //FileExplorerAdapter is simply a ListView adapter for Zip files
      mAdapter = new FileExplorerAdapter(citrix.android.app.Activity.getApplicationContext(getActivity()), R.layout.wv_zip_row_layout, graph);
      initListView();
    }

    if (mHideTitleBar) {
      citrix.android.view.View.findViewById(view,R.id.title_bar).setVisibility(View.GONE);
    }
    //default name of zip
    mTitle.setText(getFileName());

    return view;
  }

  private void initListView() {
    //item click listener
    mListView.setOnItemClickListener(this);
    //Zip adapter
    mListView.setAdapter(mAdapter);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Node localNode = mAdapter.getItem(position);
    // Directories navigate, encrypted files go through the password prompt (never the cache), and
    // plain files are reopened from the cache or extracted.
    if (localNode.getIsDirectory()) {
      moveToNode(localNode);
    } else {
      if (localNode.isEncrypted()) {
        passwordPrompt(mCallback.getZipFile(), localNode.getFileHeader(), false);
      } else {
        String key = localNode.getFileHeader().getFileName();
        OpenedFileData openedFile = mOpenedFilesData.get(key);
        // A cache hit needs a non-empty path and name and a file still on disk; a missing file
        // drops the stale entry and extracts again.
        if (openedFile != null && !TextUtils.isEmpty(openedFile.mExtractedFilePath) && !TextUtils.isEmpty(openedFile.mFileName)) {
          File extFile = new File(openedFile.mExtractedFilePath);
          if (extFile.exists()) {
            openFile(openedFile.mExtractedFilePath, openedFile.mFileName);
          } else {
            mOpenedFilesData.remove(key);
            extractFileWithoutPassword(localNode.getFileHeader());
          }
        } else {
          extractFileWithoutPassword(localNode.getFileHeader());
        }
      }
    }
  }

  /** Show Password entry Dialog*/
  public void passwordPrompt(final ZipFile zipFilePasswordCheck, final FileHeader zipFileHeaderPasswordCheck, boolean addError) {
    Log.d(TAG, "File is password protected");
    // The dialog shows only the last path segment of the entry; addError is true only when
    // extractFailed asks again after a wrong password.
    ZipDialog passwordDialog = ZipDialog.showDialog(getActivity(), Util.getFileNameFromPath(zipFileHeaderPasswordCheck.getFileName()), addError);
    passwordDialog.setCallback(new ZipDialog.PasswordCallback() {

      @Override
      public void setPassword(final String password) {
        // An empty password just closes the dialog and extracts nothing.
        if (!TextUtils.isEmpty(password)) {
          ZipInterface.ExtractZipCallback passwordCheckCallback = new ZipInterface.ExtractZipCallback() {
            @Override
            public void onSuccess(String path, String fileName) {
              Log.d(TAG, "Password is correct: " + fileName);

              String key = zipFileHeaderPasswordCheck.getFileName();
              // A correct password caches the result under the entry name, so a later tap on an
              // unencrypted entry could reuse it.
              mOpenedFilesData.put(key, new OpenedFileData(path, fileName));
              openFile(path, fileName);
              mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String error, String path) {
              Log.d(TAG, error);
              extractFailed(error, path, zipFilePasswordCheck, zipFileHeaderPasswordCheck);
            }
          };
          // The dialog is dismissed before extraction starts; a wrong password opens a new dialog
          // through extractFailed.
          ZipDialog.dismissDialog(getActivity());
          validatePassword(zipFilePasswordCheck, zipFileHeaderPasswordCheck, passwordCheckCallback, password);
        } else {
          ZipDialog.dismissDialog(getActivity());
        }
      }

      /**
       * Extracts the given entry with the password to check it.
       * @param zipFileHeaders zip file
       * @param headerToExtract file header to extract
       * @param callback callback
       * @param password to try
       */
      private void validatePassword(ZipFile zipFileHeaders, FileHeader headerToExtract, ZipInterface.ExtractZipCallback callback, String password) {
        // The password is set on the ZipFile object passed in, so it is the one this extraction
        // uses.
        zipFileHeaders.setPassword(password.toCharArray());
        // extraction runs asynchronously, the callback reports the result
        new ExtractZipTask(getActivity(), zipFileHeaders, mDestFolder, callback, headerToExtract).execute();
      }
    });
  }

  /**
   * Partial output at path is deleted first. The error text is then matched in order: unsupported
   * compression shows a toast, a wrong password asks again with the error flag, and anything else
   * shows the generic failure toast only while attached. Example: a message containing "Wrong
   * Password" repeats the prompt until a correct or empty password is entered.
   */
  private void extractFailed(final String error, String path,final ZipFile zipFile, final FileHeader fileHeader) {
    if (!TextUtils.isEmpty(path)) {
      Util.delete(new File(path));
    }
    // Errors are recognised by substring in the exception message. Any other error shows the
    // generic unzip failure toast.
    if (!TextUtils.isEmpty(error) && error.contains(UNSUPPORTED_COMPRESSION)) {
      Toast.makeText(getActivity(), getString(R.string.wv_unsupported_compression), Toast.LENGTH_SHORT).show();
    } else if (!TextUtils.isEmpty(error) && error.contains(WRONG_PASSWORD)) {
      passwordPrompt(zipFile, fileHeader, true);
    } else if (getActivity() != null) {
      Toast.makeText(getActivity(), R.string.wv_unzip_failed, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean moveToNode(Node pNode) {
    Node previousNode = mAdapter.getNode();
    int previousIndex = previousNode.getIndex();
    // If the adapter refuses the node, nothing on screen changes and false goes back to the
    // caller.
    if (!mAdapter.update(pNode))
        return false;
    // Direction comes from node indexes: going from index 3 to index 1 sets moveToLeft, so the old
    // list slides right out and the new one slides in from the left.
    boolean moveToLeft = pNode.getIndex() < previousIndex ? true : false;
    mListView.startAnimation(moveToLeft ? mSlideRightOutAnim : mSlideLeftOutAnim);
    // The old list is removed and a new one is inflated, wired to the same adapter and inserted at
    // the recorded index, so each level gets its own view to animate.
    citrix.android.view.ViewGroup.removeView(mListViewParent, mListView);
    mListView = (ListView)getActivity().getLayoutInflater().inflate(R.layout.wv_zip_list_view, mListViewParent, false);
    initListView();
    mAdapter.notifyDataSetChanged();
    citrix.android.view.ViewGroup.addView(mListViewParent, mListView, mListViewIndex);
    mListView.startAnimation(moveToLeft ? mSlideLeftInAnim : mSlideRightInAnim);
    updateTitle();
    return true;
  }

  /** Updates title */
  private void updateTitle() {
    Node current = mAdapter.getNode();
    if (current != null) {
      // The cast assumes an AppCompatActivity host. The action bar title is used when present,
      // otherwise the in-layout title view.
      AppCompatActivity activiy = (AppCompatActivity) getActivity();
      ActionBar actionBar = activiy.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(current.getNodeKey());
      } else {
        mTitle.setText(current.getNodeKey());
      }
    }
  }

  /**
   * Shared callback used by callers outside this class; it opens the file without caching it.
   */
  @Override
  public void onSuccess(String path, String fileName) {
    openFile(path, fileName);
  }

  public void openFile(String path, String fileName) {
    // Returns when detached, because each step below needs the activity.
    if (getActivity() == null) {
      return;
    }
    String provider = WorxView.getInstance(mContext).getFileProviderAuthority();
    // Without a FileProvider authority no URI can be built, so the method only logs.
    if(!TextUtils.isEmpty(provider)) {
      Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW);

      // The file goes out as a content URI with a read grant (set below), not as a raw path.
      Uri uriForFile = FileProvider.getUriForFile(getActivity(), provider, new File(path));

      String mimeType = Util.getMimeType(fileName);
      boolean deleteFile;
      WorxView.AttachmentOptionsCallback attachmentOptionsCallback = WorxView.getInstance(mContext).getAttachmentOptionsCallback();
      // For a nested zip, the raw path and delete=false are added as extras, presumably so a zip
      // viewer can open it; other types get neither extra.
      if ("application/zip".equalsIgnoreCase(mimeType) || "application/x-zip-compressed".equalsIgnoreCase(mimeType)) {
        citrix.android.content.Intent.putExtra(intent, ZipViewer.FILE_PATH, path);
        deleteFile = false;
        citrix.android.content.Intent.putExtra(intent, "delete", deleteFile);
      }

      citrix.android.content.Intent.putExtra(intent, ZipViewer.FILE_NAME, Util.getFileNameFromPath(fileName));
      citrix.android.content.Intent.setDataAndType(intent, uriForFile, mimeType);
      citrix.android.content.Intent.setFlags(intent, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Handlers are tried in order: a ShareFile chooser, the attachment options callback when it
      // supports the type, any resolved activity, an explicit component, and finally a not-found
      // toast.
      List<ResolveInfo> activityList = ResolverFragment.getResolvedIntents(getActivity(), intent);
      Intent sharefileIntent = SharefileUtils.getSharefileIntent(getActivity(), intent, Util.getFileNameFromPath(fileName));
      if(null != sharefileIntent) {
        Intent chooserIntent = citrix.android.content.Intent.createObject(Intent.ACTION_CHOOSER);
        citrix.android.content.Intent.putExtra(chooserIntent, Intent.EXTRA_INTENT, intent);
        // The ShareFile upload intent appears as an extra labelled choice inside the system
        // chooser, next to the normal viewers.
        citrix.android.content.Intent.putExtra(chooserIntent, Intent.EXTRA_INITIAL_INTENTS,
                new Intent[] { new LabeledIntent(sharefileIntent, citrix.android.content.Intent.getPackage(sharefileIntent), getString(R.string.wv_message_view_attachment_upload_to_sharefile_action), 0) });

        citrix.android.app.Activity.startActivityForResult(getActivity(),chooserIntent, REQUEST_CODE);
      } else if (null != attachmentOptionsCallback && null != mimeType && attachmentOptionsCallback.isFileViewSupported(getActivity(), uriForFile.toString(), fileName, mimeType)) {
        try {
          // Takes the text after the last slash; a name with no slash gives index -1, so the whole
          // name is kept.
          String fileShortName = fileName.substring(fileName.lastIndexOf("/") + 1);
          WorxView.getInstance(mContext).getAttachmentOptionsCallback().openFile(getActivity(), path, fileShortName, mimeType);
        } catch (IllegalArgumentException e) {
          Toast.makeText(getActivity(), R.string.wv_activity_not_found, Toast.LENGTH_SHORT).show();
        }
      } else if (null != activityList && activityList.size() > 0) {
        try {
          citrix.android.app.Activity.startActivityForResult(getActivity(),intent, REQUEST_CODE);
          //set transaction
          getActivity().overridePendingTransition(R.anim.wv_slide_right_in, android.R.anim.fade_in);
        } catch(ActivityNotFoundException ane) {
          Log.e(TAG, "Activity not found " + citrix.android.content.Intent.toUri(intent, 0) + ane.getLocalizedMessage());
          Toast.makeText(getActivity(), R.string.wv_activity_not_found, Toast.LENGTH_SHORT).show();
        }
      }
      else if (null != citrix.android.content.Intent.getComponent(intent)) {
        // An explicit component can be started even when the resolver list is empty.
        citrix.android.app.Activity.startActivityForResult(getActivity(),intent, REQUEST_CODE);
      } else {
        Log.e(TAG, "Activity not found " + citrix.android.content.Intent.toUri(intent, 0));
        Toast.makeText(getActivity(), R.string.wv_activity_not_found, Toast.LENGTH_SHORT).show();
      }
    } else {
      Log.e(TAG, "Authority for file provider is null");
    }
  }

  @Override
  public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
    super.onMAMActivityResult(requestCode, resultCode, data);
    //set transaction
    getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.wv_slide_right_out);
  }

  @Override
  public void onFail(String error, String filePath) {
    Log.e(TAG, error);
    Toast.makeText(getActivity(), R.string.wv_unzip_failed, Toast.LENGTH_SHORT).show();
  }

  /**
   * Moves to the parent of the current node. It returns false at the root, without a graph, or
   * when the adapter refuses the move, so the caller can fall back to its default back behaviour.
   */
  public boolean backPressed() {
    boolean back = false;
    Graph graph = mCallback.getGraph();
    if (null != graph) {
      Node.PositionIdentifier id = graph.getParentPositionIdentifier(mAdapter.getNode());
      if (null != id) {
        back = moveToNode(graph.getNode(id));
      }
    }
    return back;
  }

  /**
   * Cache value pairing the extracted file path with the name passed to openFile.
   */
  private static class OpenedFileData {
    String mExtractedFilePath;
    String mFileName;
    public OpenedFileData(String filePath, String fileName ) {
      mExtractedFilePath = filePath;
      mFileName = fileName;
    }
  }

  /**
   * Extracts from the host's archive without setting a password. Success caches the result and
   * opens it; failure goes through extractFailed, so an encrypted entry ends up at the password
   * prompt.
   */
  private void extractFileWithoutPassword(final FileHeader fileHeader) {
    ZipInterface.ExtractZipCallback callback = new ZipInterface.ExtractZipCallback() {
      @Override
      public void onSuccess(String path, String fileName) {
        String key = fileHeader.getFileName();
        mOpenedFilesData.put(key, new OpenedFileData(path, fileName));
        openFile(path, fileName);
      }

      @Override
      public void onFail(String error, String path) {
        Log.d(TAG, error);
        extractFailed(error, path, mCallback.getZipFile(), fileHeader);
      }
    };
    ExtractZipTask task = new ExtractZipTask(getActivity(), mCallback.getZipFile(), mDestFolder, callback, fileHeader);
    task.execute();
  }

  /**
   * Host-side supplier of the parsed directory graph and the open archive, queried again on each
   * use rather than cached.
   */
  public interface FileExplorerFragmentCallback {
    Graph getGraph();
    ZipFile getZipFile();
  }

}

/*
 * Shows a dialog listing the activities that can handle an intent, lets the user pick one, and
 * either hands the chosen intent to a Callback or starts it directly. showResolverDialog stores
 * the intent in the fragment arguments. onMAMCreate builds the list adapter and may finish without
 * showing a list: when nothing matches, when a single match can be launched at once, or when an
 * earlier "always" choice exists. onMAMCreateView then wires the list and the Always / Just once
 * buttons. A choice flows through startSelected, onIntentSelected (which saves "always" choices
 * through PreferredActivityParser), returnIntent and dismissDialog. mIntent is read lazily from
 * the arguments and may be replaced by a chooser's target intent. bShowButtons must be settled in
 * onMAMCreate before the view is built.
 */
package com.pelvaro.common.activitylauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Log;
import com.pelvaro.common.SharefileUtils;
import com.pelvaro.media.R;
import com.microsoft.intune.mam.client.app.MAMDialogFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResolverFragment extends MAMDialogFragment {
	private static final String TAG = ResolverFragment.class.getCanonicalName();
	// when adding custom intent, we must add a custom category and pass it to PackageManager.queryIntentActvities()
	public static final String CUSTOM_CATEGORY = "com.pelvaro.media.custom.category";
	/**
	 * Bundle key under which mPosition is saved in onMAMSaveInstanceState and read back in
	 * setLastSelectedPosition.
	 */
	private static final String SELECTED_POSITION = "selectedPosition";
	/**
	 * List index the user last tapped; stays INVALID_POSITION until a row is selected, and is what
	 * both buttons pass to startSelected.
	 */
	protected int mPosition = ListView.INVALID_POSITION;
	private static final float DIM_AMOUNT = 0.3f;
	/**
	 * When set and the activity is not finishing, chosen intents go to this callback instead of
	 * being started with startActivity.
	 */
	private Callback mCallback;

	/**
	 * Boolean extra read from the received intent in onMAMCreate and passed on to
	 * SharefileUtils.getShareFileComponent.
	 */
	public static final String IS_PLAYSTORE_APP = "isPlayStoreApp";
	private static final String INTENT = "intent";

	/**
	 * Cleared in onMAMCreate when the received intent is itself an ACTION_CHOOSER intent; the
	 * buttons are then never inflated, and a tap launches at once without saving a preference.
	 */
	private boolean bShowButtons = true;

	/**
	 * Filled lazily from the arguments by initializeIntent, and replaced by the chooser's
	 * EXTRA_INTENT target inside getAdapter.
	 */
	private Intent mIntent;
	private PackageManager mPm;
	private ListView mListView;
	/**
	 * Row view whose selection marker is currently visible, so it can be hidden when another row
	 * is tapped.
	 */
	private View mViewChosen;
	private ResolveListAdapter mAdapter;
	private View mAlwaysButton;
	private View mJustOnceButton;
	/**
	 * Launcher large icon density, used by getIcon to pick density-specific icon drawables.
	 */
	private int mIconDpi;

	/**
	 * Caches the three child views of a list row; getView stores it as the row's tag and bindView
	 * reads it back.
	 */
	static class ViewHolder {
		public TextView appName;
		public ImageView appIcon;
		public View appSelect;

		public ViewHolder(View v) {
			appIcon = (ImageView) citrix.android.view.View.findViewById(v,
					R.id.wv_app_icon);
			appName = (TextView) citrix.android.view.View.findViewById(v,
					R.id.wv_app_name);
			appSelect = citrix.android.view.View.findViewById(v,
					R.id.wv_app_select);
		}
	}

	/**
	 * One list row. displayIcon stays null until LoadIconTask loads it. origIntent is set only for
	 * rows built from initial intents, and it makes intentForPosition copy that intent instead of
	 * the adapter's base intent.
	 */
	private static final class DisplayResolveInfo {
		Drawable displayIcon;
		CharSequence displayLabel;
		ResolveInfo ri;
		Intent origIntent;

		DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel,
				Intent pOrigIntent) {
			ri = pri;
			displayLabel = pLabel;
			origIntent = pOrigIntent;
		}
	}

	public interface DialogCloseListener {
		public void handleDialogClose();
	}

	public interface DialogCancelListener {
		public void handleDialogCancel(DialogInterface di);
	}

	public interface Callback {
		public void setIntent(final Intent intent);
	}

	@Override
	public void onDismiss(DialogInterface di) {
		super.onDismiss(di);
		Activity act = getActivity();

		if (act instanceof DialogCloseListener) {
			((DialogCloseListener) act).handleDialogClose();
		}
	}

	/**
	 * Replaces any fragment already registered under TAG with a new one carrying the intent. The
	 * state-loss variants let it run after the activity has saved its state. If the activity is
	 * finishing, nothing is added and the existing fragment under TAG (possibly null) is returned.
	 * The commit is asynchronous, so a caller can call setCallback on the returned fragment before
	 * onMAMCreate reads mCallback.
	 */
	public static ResolverFragment showResolverDialog(final Activity act,
			final Intent intent) {
		FragmentManager manager = act.getFragmentManager();
		ResolverFragment resolverFragment = (ResolverFragment) manager
				.findFragmentByTag(TAG);
		if (!act.isFinishing()) {
			if (resolverFragment != null) {
				resolverFragment.dismissAllowingStateLoss();
			}
			Bundle b = new Bundle();
			b.putParcelable(INTENT, intent);
			resolverFragment = new ResolverFragment();
			resolverFragment.setArguments(b);

			FragmentTransaction ft = manager.beginTransaction();
			ft.add(resolverFragment, TAG);
			ft.commitAllowingStateLoss();
		}
		return resolverFragment;
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {

		super.onMAMCreate(savedInstanceState);
		mPm = citrix.android.app.Activity.getPackageManager(getActivity());
		ActivityManager am = (ActivityManager) citrix.android.app.Activity.getSystemService(
				getActivity(), "activity");
		mIconDpi = am.getLauncherLargeIconDensity();

		String action = citrix.android.content.Intent.getAction(getIntent());
		boolean isPlayStoreApp = citrix.android.content.Intent.getExtras(getIntent()) != null ? citrix.android.content.Intent
				.getExtras(getIntent()).getBoolean(IS_PLAYSTORE_APP) : false;

		// A fresh chooser intent serves only as the source of the ACTION_CHOOSER action string to
		// compare against.
		Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_CHOOSER);

		if (!TextUtils.isEmpty(action)
				&& action.equals(citrix.android.content.Intent.getAction(intent))) {
			bShowButtons = false;
		}
		// getAdapter may swap mIntent for the chooser's target, so every later getIntent() call in
		// this method returns that target.
		mAdapter = this.getAdapter(getIntent());

		if (mAdapter != null) {
			if (mAdapter.getCount() == 0) {
				displayNoAppFoundToast();
			} else if (mAdapter.getCount() == 1) {
				// a single match is launched directly unless it is the ShareFile component
				ComponentName shareFileComponent = SharefileUtils
						.getShareFileComponent(getActivity(), isPlayStoreApp);

				// With no ShareFile component available, a lone match that is a mail ShareFile
				// intent counts as no usable app.
				if (shareFileComponent == null
						&& (SharefileUtils.isMailSFIntent(mAdapter
								.intentForPosition(0)))) {
					displayNoAppFoundToast();
				} else {
					// The lone match is returned only when it is not the ShareFile component;
					// otherwise nothing happens here and the dialog goes on to show that single
					// row.
					if (shareFileComponent == null
							|| !shareFileComponent.equals(citrix.android.content.Intent
									.getComponent(mAdapter.intentForPosition(0)))) {
						returnIntent(mAdapter.intentForPosition(0));
						dismissDialog(getActivity());
					}
				}
			} else {
				try {
					// The lookup key is a filter built from the intent's action, categories, MIME
					// type and scheme. The stored value is read as a flattened ComponentName, the
					// form that onIntentSelected saves.
					PreferredActivityParser pap = PreferredActivityParser
							.getInstance(getActivity());
					final String pPackage = pap
							.getPreferredPackage(getFilter(getIntent()));
					if (!TextUtils.isEmpty(pPackage)) {
						Intent i = getIntent();
						citrix.android.content.Intent.setComponent(i,
								ComponentName.unflattenFromString(pPackage));
						returnIntent(i);
						dismissDialog(getActivity());
					}
				} catch (Exception ext) {
					Log.w(TAG, "Failed to find preferred intent "
							+ ext.getLocalizedMessage());
				}
			}
		} else {
			// A null adapter means the chooser extras were unusable, so the raw received intent is
			// passed on as it is.
			if (mCallback != null && !getActivity().isFinishing()) {
				mCallback.setIntent(getIntent());
			} else {
				startActivity(getIntent());
			}
			dismissDialog(getActivity());
		}
	}

	/**
	 * Tells the user no app can open the content, then dismisses the dialog.
	 */
	private void displayNoAppFoundToast() {
		Toast.makeText(getActivity(), getString(R.string.wv_missing_app),
				Toast.LENGTH_SHORT).show();
		dismissDialog(getActivity());
	}

	/**
	 * Called after updateViews, so the buttons already exist. It restores a saved selection only
	 * when a valid index was stored, and touches the buttons only if they were inflated.
	 */
	private void setLastSelectedPosition(Bundle b) {
		if (b == null) {
			return;
		}

		int position = b.getInt(SELECTED_POSITION, ListView.INVALID_POSITION);
		if (ListView.INVALID_POSITION != position) {
			mPosition = position;
			mAdapter.setSelection(mPosition);
			if (bShowButtons) {
				mJustOnceButton.setEnabled(true);
				mAlwaysButton.setEnabled(true);
			}
		}

	}

	@Override
	public void onMAMSaveInstanceState(Bundle outState) {
		super.onMAMSaveInstanceState(outState);
		outState.putInt(SELECTED_POSITION, mPosition);
	}

	/**
	 * For a chooser intent, unwraps EXTRA_INTENT as the real target and EXTRA_INITIAL_INTENTS as
	 * extra rows. It returns null if the target, or any initial entry, is not an Intent. Any other
	 * intent is listed as it is. The app's own uid is passed as the launching uid for the
	 * permission checks.
	 */
	private ResolveListAdapter getAdapter(Intent intent) {

		Log.d(TAG, "Intent received when building the adapter: " + intent
				+ " getAction(): " + citrix.android.content.Intent.getAction(intent));
		Intent type = citrix.android.content.Intent.createObject(Intent.ACTION_CHOOSER);
		if (citrix.android.content.Intent.getAction(type).equals(citrix.android.content.Intent.getAction(intent))) {
			final Object target = citrix.android.content.Intent.getParcelableExtra(intent,
					Intent.EXTRA_INTENT);
			if (!(target instanceof Intent)) {
				Log.w(TAG, "Target is not an intent: " + target);
				return null;
			}
			// Stays null when the chooser carries no initial intents, so the adapter adds no extra
			// rows.
			Intent[] pOrigIntents = null;
			Parcelable[] pRawIntents = citrix.android.content.Intent.getParcelableArrayExtra(intent,
					Intent.EXTRA_INITIAL_INTENTS);
			if (pRawIntents != null) {
				pOrigIntents = new Intent[pRawIntents.length];
				for (int i = 0; i < pRawIntents.length; i++) {
					if (pRawIntents[i] instanceof Intent) {
						pOrigIntents[i] = (Intent) pRawIntents[i];
					} else {
						Log.w(TAG, "Initial intent #"
								+ i
								+ " not an Intent: "
								+ pRawIntents[i]);
						return null;
					}
				}
			}
			// From here on, getIntent() returns the unwrapped target rather than the chooser
			// wrapper.
			setIntent((Intent) target);

			return new ResolveListAdapter(getActivity(), (Intent) target,
					pOrigIntents, null,
					citrix.android.app.Activity.getApplicationInfo(getActivity()).uid);
		} else
			return new ResolveListAdapter(getActivity(), intent, null, null,
					citrix.android.app.Activity.getApplicationInfo(getActivity()).uid);
	}

	/**
	 * Chooses between the callback and startActivity with the same rule as onMAMCreate.
	 */
	private void returnIntent(final Intent intent) {
		if (mCallback != null && !getActivity().isFinishing()) {
			mCallback.setIntent(intent);
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Copies action, categories, MIME type and scheme into the filter, skipping any that are
	 * empty. A malformed MIME type is logged and left out, and the rest of the filter is still
	 * returned.
	 */
	private CtxIntentFilter getFilter(Intent intent) {
		CtxIntentFilter result = new CtxIntentFilter();
		final String action = citrix.android.content.Intent.getAction(intent);
		if (!TextUtils.isEmpty(action)) {
			result.addAction(action);
		}
		final Set<String> categories = citrix.android.content.Intent.getCategories(intent);
		if (categories != null) {
			for (String category : categories) {
				result.addCategory(category);
			}
		}
		final String mimeType = citrix.android.content.Intent.getType(intent);
		if (!TextUtils.isEmpty(mimeType)) {
			try {
				result.addDataType(mimeType);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				Log.w(TAG, e.getLocalizedMessage());
			}
		}
		final String scheme = citrix.android.content.Intent.getScheme(intent);
		if (!TextUtils.isEmpty(scheme)) {
			result.addDataScheme(scheme);
		}
		return result;
	}

	private Intent getIntent() {
		initializeIntent();
		return mIntent;
	}

	/**
	 * Reads the arguments only once. getArguments() is expected to hold the intent put there by
	 * showResolverDialog.
	 */
	private void initializeIntent() {
		if (mIntent != null) {
			return;
		}
		Bundle b = getArguments();
		mIntent = b.getParcelable(INTENT);
	}

	/**
	 * Finds this fragment by TAG and dismisses it. It does nothing for a null activity or, from
	 * API 17 on (where isDestroyed exists), for a destroyed one.
	 */
	@SuppressLint("NewApi")
	public static void dismissDialog(final Activity activity) {
		if (activity == null
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity
						.isDestroyed())) {
			return;
		}
		FragmentManager manager = activity.getFragmentManager();
		ResolverFragment resolverFragment = (ResolverFragment) manager
				.findFragmentByTag(TAG);
		if (resolverFragment != null) {
			resolverFragment.dismissAllowingStateLoss();
		}
	}

	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wv_resolve_activity,
				container, false);
		if (bShowButtons) {
			mAlwaysButton = citrix.android.view.View.findViewById(rootView,
					R.id.wv_always);
			mJustOnceButton = citrix.android.view.View.findViewById(rootView,
					R.id.wv_just_once);
			citrix.android.view.View.findViewById(rootView, R.id.wv_bottom)
					.setVisibility(View.VISIBLE);

			// Always saves the choice as a preference before returning the intent; Just once only
			// returns it.
			mAlwaysButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSelected(mPosition, true);
				}
			});
			mJustOnceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSelected(mPosition, false);
				}
			});
		}
		// getDialog() is null when the fragment is not shown as a dialog, so window styling is
		// skipped then.
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
			getDialog().getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			params.dimAmount = DIM_AMOUNT;
			getDialog().getWindow().setAttributes(params);
		}
		updateViews(rootView);

		setLastSelectedPosition(savedInstanceState);
		// A null list view means updateViews found no rows.
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		} else {
			Log.e(TAG, "ListView is null");
			if (mAdapter == null || mAdapter.getCount() == 0) {
				// onMAMCreate has already handed on the intent or reported that no app was found
			} else if (mCallback != null && !getActivity().isFinishing()) {
				mCallback.setIntent(getIntent());
			} else {
				startActivity(getIntent());
			}

			// no list view to show, so the stored intent was handed on;
			// dismiss the dialog
			dismissDialog(getActivity());

		}

		return rootView;
	}

	/**
	 * Returns early without rows, leaving mListView null. With buttons, a tap only marks a row,
	 * and both buttons stay disabled until then. Without buttons, a tap launches the row once, and
	 * the list's margins are set to zero.
	 */
	private void updateViews(View rootView) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			// do nothing, there is nothing to update here
			return;
		}

		mListView = (ListView) citrix.android.view.View.findViewById(rootView,
				R.id.wv_resolver_list_view);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (bShowButtons) {
					setSelection(view, position);
				} else {
					startSelected(position, false);
				}
			}
		});

		if (bShowButtons) {
			mJustOnceButton.setEnabled(false);
			mAlwaysButton.setEnabled(false);
		} else {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mListView
					.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
		}
	}

	/**
	 * The first selection has no earlier row view, so the whole list is redrawn. Later selections
	 * just hide the old marker and show the new one directly on the two views.
	 */
	private void setSelection(View view, int position) {
		mPosition = position;
		mJustOnceButton.setEnabled(true);
		mAlwaysButton.setEnabled(true);
		if (mViewChosen != null) {
			mAdapter.setSelection(mPosition);
			citrix.android.view.View.findViewById(mViewChosen,
					R.id.wv_app_select).setVisibility(View.INVISIBLE);
			citrix.android.view.View.findViewById(view, R.id.wv_app_select)
					.setVisibility(View.VISIBLE);
		} else {
			mAdapter.setSelection(mPosition);
			mAdapter.notifyDataSetChanged();
		}
		mViewChosen = view;
	}

	/**
	 * Ignored while the activity is finishing. Otherwise it hands on the row's intent and then
	 * dismisses the dialog.
	 */
	void startSelected(int which, boolean always) {
		if (getActivity().isFinishing())
			return;
		final ResolveInfo ri = mAdapter.resolveInfoForPosition(which);
		Intent intent = mAdapter.intentForPosition(which);
		onIntentSelected(ri, intent, always);
		dismissDialog(getActivity());
	}

	/**
	 * For "always", builds a filter from the intent's action and categories, plus type and scheme
	 * depending on how the activity matched. It stores it with the flattened component name
	 * through PreferredActivityParser. In every case a non-null intent is then returned.
	 */
	protected void onIntentSelected(ResolveInfo pri, Intent pIntent,
			boolean pAlways) {
		if (pAlways) {
			CtxIntentFilter filter = new CtxIntentFilter();
			if (citrix.android.content.Intent.getAction(pIntent) != null) {
				filter.addAction(citrix.android.content.Intent.getAction(pIntent));
			}
			final Set<String> categories = citrix.android.content.Intent.getCategories(pIntent);
			if (categories != null) {
				for (String cat : categories) {
					filter.addCategory(cat);
				}
			}

			// pri.match is filled because of GET_RESOLVED_FILTER; the mask keeps only its
			// match-category bits.
			int cat = pri.match & IntentFilter.MATCH_CATEGORY_MASK;
			final Uri data = citrix.android.content.Intent.getData(pIntent);

			if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
				final String mimeType = citrix.android.content.Intent.resolveType(pIntent,
						getActivity());
				if (mimeType != null) {
					try {
						filter.addDataType(mimeType);
					} catch (IntentFilter.MalformedMimeTypeException e) {
						Log.w(TAG, e);
						// A malformed MIME type nulls the filter, so no preference is saved, but
						// the intent is still returned below.
						filter = null;
					}
				}
			}
			// The scheme is added unless the match was by type and the data is a file or content
			// URI. A content URI with image/png matched by type yields a type-only filter, while
			// an http URI matched by scheme adds "http".
			if (filter != null && data != null && data.getScheme() != null
					&& (cat != IntentFilter.MATCH_CATEGORY_TYPE
							|| (!ContentResolver.SCHEME_FILE.equals(data
									.getScheme()) && !ContentResolver.SCHEME_CONTENT
										.equals(data.getScheme())))) {
				filter.addDataScheme(data.getScheme());
			}

			if (filter != null) {
				final PreferredActivityItem newPref = new PreferredActivityItem(
						citrix.android.content.Intent.getComponent(pIntent).flattenToShortString(),
						filter, pri.match);

				try {
					PreferredActivityParser pap = PreferredActivityParser
							.getInstance(getActivity());
					pap.addPreferredActivity(newPref);
				} catch (Exception ex) {
					Log.e(TAG,
							"Failed to save user preference"
									+ ex.getLocalizedMessage());
				}
			}
		}
		if (pIntent != null) {
			returnIntent(pIntent);
		}
	}

	private void setIntent(Intent pIntent) {
		mIntent = pIntent;

	}

	public void setCallback(Callback pCallback) {
		mCallback = pCallback;
	}

	/**
	 * rebuildList fills mList once, at construction. Resolved activities are filtered by
	 * permission, then kept only if they share the first entry's priority and default flag, sorted
	 * by label and grouped. Rows from the initial intents are appended last.
	 */
	private final class ResolveListAdapter extends BaseAdapter {
		/**
		 * Keeps the list as resolved: before the first removal it is replaced by a copy, so later
		 * removals from the working list leave it intact.
		 */
		List<ResolveInfo> mOrigResolveList;
		private final Intent mIntent;
		private final Intent[] mInitialIntents;
		private final List<ResolveInfo> mBaseResolveList;
		private final LayoutInflater mInflater;
		private final int mLaunchedFromUid;

		List<DisplayResolveInfo> mList;
		/**
		 * Row showing the selection marker; -1 means none.
		 */
		private int mSelectedPos = -1;

		public ResolveListAdapter(Context context, Intent intent,
				Intent[] initialIntents, List<ResolveInfo> rList,
				int launchedFromUid) {
			// A copy, so that getResolvedIntents can set a component or category on it without
			// touching the caller's intent.
			mIntent = citrix.android.content.Intent.createObject(intent);
			mInitialIntents = initialIntents;
			mBaseResolveList = rList;
			mLaunchedFromUid = launchedFromUid;
			mInflater = (LayoutInflater) citrix.android.content.Context.getSystemService(context,
					Context.LAYOUT_INFLATER_SERVICE);

			mList = new ArrayList<DisplayResolveInfo>();
			rebuildList();
		}

		public void setSelection(int pPosition) {
			mSelectedPos = pPosition;
		}

		/**
		 * Fallback permission check, in this order: same uid as the launcher is granted,
		 * unexported is denied, no required permission is granted, otherwise the package manager
		 * checks the permission for this app's package.
		 */
		private int checkComponentAccess(ActivityInfo ai) {
			if (ai.applicationInfo != null && ai.applicationInfo.uid == mLaunchedFromUid) {
				return PackageManager.PERMISSION_GRANTED;
			}
			if (!ai.exported) {
				return PackageManager.PERMISSION_DENIED;
			}
			if (ai.permission == null) {
				return PackageManager.PERMISSION_GRANTED;
			}
			return mPm.checkPermission(ai.permission,
					citrix.android.content.Context.getPackageName(getActivity()));
		}

		private void rebuildList() {
			mList.clear();
			List<ResolveInfo> currentResolveList;
			if (mBaseResolveList != null) {
				currentResolveList = mOrigResolveList = mBaseResolveList;
			} else {
				List<ResolveInfo> resolvedIntentsList = getResolvedIntents(
						getActivity(), mIntent);
				currentResolveList = mOrigResolveList = resolvedIntentsList;

				if (currentResolveList != null) {
					// Iterates backwards so that removing index i does not shift entries still to
					// be visited.
					for (int i = currentResolveList.size() - 1; i >= 0; i--) {

						ActivityInfo ai = currentResolveList.get(i).activityInfo;
						int granted = PackageManager.PERMISSION_DENIED;
						try {
							// Calls ActivityManager.checkComponentPermission through reflection,
							// with the activity's permission, the launching uid, the owning uid
							// and the exported flag. Any failure falls back to
							// checkComponentAccess.
							java.lang.Class<?> clz = java.lang.Class
									.forName("android.app.ActivityManager");

							Method m = clz.getMethod("checkComponentPermission", new Class[] {
											java.lang.String.class, int.class, int.class, boolean.class
									});
							Object obj = m.invoke(null, new Object[] {
									ai.permission, mLaunchedFromUid, ai.applicationInfo.uid, ai.exported
							});
							granted = (Integer) obj;
						} catch (Exception e) {
							Log.e(TAG,
									"Failed to find permission "
											+ e.getLocalizedMessage(), e);
							granted = checkComponentAccess(ai);
						}

						// do not show the ones that are restricted
						if (granted != PackageManager.PERMISSION_GRANTED) {
							if (mOrigResolveList == resolvedIntentsList) {
								mOrigResolveList = new ArrayList<ResolveInfo>(
										mOrigResolveList);
							}
							currentResolveList.remove(i);
						}
					}
				}
			}

			// queryIntentActivities returns results best first, so only entries tied with the
			// first on priority and isDefault are kept. With priorities 5, 5 and 0, the third is
			// removed. N-- and i-- keep the loop on the element that slid into slot i.
			if (currentResolveList != null) {
				int N = currentResolveList.size();
				if (N > 0) {
					ResolveInfo ro = currentResolveList.get(0);
					for (int i = 1; i < N; i++) {
						ResolveInfo ni = currentResolveList.get(i);
						Log.v(TAG, ro.activityInfo.name + "=" + ro.priority
								+ "/" + ro.isDefault + " vs "
								+ ni.activityInfo.name + "=" + ni.priority
								+ "/" + ni.isDefault);
						if (ro.priority != ni.priority
								|| ro.isDefault != ni.isDefault) {
							if (mOrigResolveList == currentResolveList) {
								mOrigResolveList = new ArrayList<ResolveInfo>(
										mOrigResolveList);
							}
							currentResolveList.remove(i);
							N--;
							i--;
						}
					}
					// Sorting by display name puts equal labels next to each other, which the
					// grouping below relies on.
					if (N > 1) {
						ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(
								mPm);
						Collections.sort(currentResolveList, rComparator);
					}
					// Check for duplicates and combine items
					ro = currentResolveList.get(0);
					CharSequence packageLabel;
					packageLabel = ro.loadLabel(mPm);

					int start = 0;
					for (int i = 1; i < N; i++) {
						// A null label falls back to the package name.
						if (packageLabel == null) {
							packageLabel = ro.activityInfo.packageName;
						}
						ResolveInfo ni = currentResolveList.get(i);
						CharSequence nextLabel = ni.loadLabel(mPm);
						if (nextLabel == null) {
							nextLabel = ni.activityInfo.packageName;
						}

						if (!nextLabel.equals(packageLabel)) {
							processGroup(currentResolveList, start, (i - 1),
									ro, packageLabel);
							ro = ni;
							packageLabel = nextLabel;
							start = i;
						}
					}
					processGroup(currentResolveList, start, N - 1, ro, packageLabel);
				}
			}
			// Null initial intents and those resolving to no activity are skipped. A LabeledIntent
			// supplies its own package, label and icon for the row.
			if (mInitialIntents != null) {
				for (int i = 0; i < mInitialIntents.length; i++) {
					Intent ii = mInitialIntents[i];
					if (ii == null) {
						continue;
					}
					ActivityInfo ai = citrix.android.content.Intent.resolveActivityInfo(ii, mPm, 0);
					if (ai == null) {
						Log.w("ResolverActivity", "No activity found for "
								+ ii);
						continue;
					}
					ResolveInfo ri = new ResolveInfo();
					ri.activityInfo = ai;
					if (ii instanceof LabeledIntent) {
						LabeledIntent li = (LabeledIntent) ii;
						ri.resolvePackageName = li.getSourcePackage();
						ri.labelRes = li.getLabelResource();
						ri.nonLocalizedLabel = li.getNonLocalizedLabel();
						ri.icon = li.getIconResource();
					}
					mList.add(new DisplayResolveInfo(ri, ri.loadLabel(mPm), ii));
				}
			}

		}

		/**
		 * Adds the entries from start to end of rList, inclusive, to mList. A group of one gets
		 * its own label. In a larger group every entry is added with the group's first label,
		 * roLabel.
		 */
		private void processGroup(List<ResolveInfo> rList, int start, int end,
				ResolveInfo ro, CharSequence roLabel) {
			// Process labels from start to end
			int num = end - start + 1;
			if (num == 1) {
				// No duplicate labels. Use label for entry at start
				mList.add(new DisplayResolveInfo(ro, roLabel, null));
			} else {
				boolean usePkgName = roLabel == null;
				CharSequence startApp = ro.activityInfo.applicationInfo
						.loadLabel(mPm);
				if (startApp == null) {
					usePkgName = true;
				}
				if (!usePkgName) {
					// look for duplicate application labels in the group
					HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
					duplicates.add(startApp);
					for (int j = start + 1; j <= end; j++) {
						ResolveInfo jRi = rList.get(j);
						CharSequence jApp = jRi.activityInfo.applicationInfo
								.loadLabel(mPm);
						if ((jApp == null) || (duplicates.contains(jApp))) {
							usePkgName = true;
							break;
						} else {
							duplicates.add(jApp);
						}
					}
					duplicates.clear();
				}
				for (int k = start; k <= end; k++) {
					ResolveInfo add = rList.get(k);
					mList.add(new DisplayResolveInfo(add, roLabel, null));
				}
			}
		}

		public ResolveInfo resolveInfoForPosition(int position) {
			return mList.get(position).ri;
		}

		/**
		 * Builds a new intent on each call: a copy of the row's original intent or of the base
		 * intent, with FLAG_ACTIVITY_PREVIOUS_IS_TOP added and made explicit with the row's
		 * package and class.
		 */
		public Intent intentForPosition(int position) {
			DisplayResolveInfo dri = mList.get(position);

			Intent intent = citrix.android.content.Intent
					.createObject((dri.origIntent != null) ? dri.origIntent
							: mIntent);
			citrix.android.content.Intent.addFlags(intent,
					Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			ActivityInfo ai = dri.ri.activityInfo;
			citrix.android.content.Intent.setComponent(
					intent,
					new ComponentName(ai.applicationInfo.packageName, ai.name));
			return intent;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				View view = mInflater.inflate(R.layout.wv_resolve_list_item,
						parent, false);

				ViewHolder viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
				convertView = view;
			}

			bindView(convertView, position);
			return convertView;
		}

		/**
		 * When the icon is not loaded yet, it starts a LoadIconTask and shows no icon. The task's
		 * redraw binds the row again, and then displayIcon is set.
		 */
		private final void bindView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final DisplayResolveInfo info = mList.get(position);

			holder.appName.setText(info.displayLabel);

			if (info.displayIcon == null) {
				new LoadIconTask().execute(info);
			}
			holder.appIcon.setImageDrawable(info.displayIcon);
			if (position == mSelectedPos) {
				holder.appSelect.setVisibility(View.VISIBLE);
			} else {
				holder.appSelect.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Tries the explicit package and icon first (set for LabeledIntent rows), then the
		 * ResolveInfo's icon resource from the activity's package, and finally
		 * ResolveInfo.loadIcon. A missing package is logged and falls through to loadIcon.
		 */
		Drawable loadIconForResolveInfo(ResolveInfo ri) {
			Drawable dr;
			try {
				if (ri.resolvePackageName != null && ri.icon != 0) {
					dr = getIcon(
							citrix.android.content.pm.PackageManager.getResourcesForApplication(mPm,
									ri.resolvePackageName), ri.icon);
					if (dr != null) {
						return dr;
					}
				}
				final int iconRes = ri.getIconResource();
				if (iconRes != 0) {
					dr = getIcon(citrix.android.content.pm.PackageManager.getResourcesForApplication(mPm,
							ri.activityInfo.packageName), iconRes);
					if (dr != null) {
						return dr;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Couldn't find resources for package", e);
			}
			return ri.loadIcon(mPm);
		}

		@SuppressLint("NewApi")
		Drawable getIcon(Resources res, int resId) {
			Drawable result = null;

			try {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					result = res.getDrawable(resId);
				} else {

					result = res.getDrawableForDensity(resId, mIconDpi);
				}
			} catch (Resources.NotFoundException e) {
				result = null;
			}

			return result;
		}

		class LoadIconTask extends AsyncTask<DisplayResolveInfo, Void, DisplayResolveInfo> {
			@Override
			protected DisplayResolveInfo doInBackground(
					DisplayResolveInfo... params) {
				DisplayResolveInfo info = params[0];
				// Rechecks the icon, so a task started after another one has already filled it
				// does no second load.
				if (info.displayIcon == null) {
					info.displayIcon = loadIconForResolveInfo(info.ri);
				}
				return info;
			}

			@Override
			protected void onPostExecute(DisplayResolveInfo info) {
				// Redraws the fragment's list so bindView picks up the newly loaded icon.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Queries default activities with their resolved filters, then separately queries activities
	 * carrying CUSTOM_CATEGORY. If one of these belongs to this app's package, pIntent itself is
	 * changed: its component is set and the category is added. Base entries duplicated by custom
	 * ones are dropped, and the custom entries are appended unless the Context is the selected
	 * component's class.
	 */
	public static List<ResolveInfo> getResolvedIntents(
			final Context pContext, final Intent pIntent) {
		PackageManager pm = citrix.android.content.Context.getPackageManager(pContext);
		List<ResolveInfo> list = citrix.android.content.pm.PackageManager.queryIntentActivities(pm, pIntent,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

		// another app may register a MAMResolverActivity for
		// android.intent.action.VIEW; drop the first one found
		if (Intent.ACTION_VIEW.equals(citrix.android.content.Intent.getAction(pIntent))) {

			// The break right after remove ends the for-each loop before its iterator is used
			// again.
			for (ResolveInfo reslolveInfo : list) {
				if (reslolveInfo.activityInfo != null
						&& reslolveInfo.activityInfo.name.contains("MAMResolverActivity")) {
					Log.d(TAG, "clearing MAMResolverActivity as  it causes a crash");
					list.remove(reslolveInfo);
					break;
				}
			}
		}

		// get custom items
		Intent myIntent = citrix.android.content.Intent.createObject(pIntent);
		myIntent = citrix.android.content.Intent.addCategory(myIntent, CUSTOM_CATEGORY);
		List<ResolveInfo> mediaControllerList = citrix.android.content.pm.PackageManager.queryIntentActivities(pm,
				myIntent,
				PackageManager.GET_RESOLVED_FILTER);

		// If several custom activities belong to this package, the last one processed sets
		// pIntent's component.
		if (mediaControllerList.size() > 0) {
			for (ResolveInfo mediaControllerResolveInfo : mediaControllerList) {
				final ActivityInfo a = mediaControllerResolveInfo.activityInfo;
				if (a.packageName.equals(citrix.android.content.Context.getPackageName(pContext))) {
					final ComponentName componentName = new ComponentName(
							a.applicationInfo.packageName, a.name);
					citrix.android.content.Intent.setComponent(pIntent, componentName);
					citrix.android.content.Intent.addCategory(pIntent, CUSTOM_CATEGORY);
				}
			}
		}

		// remove mediaController intent from base list as we know
		// mediaControllerList contains custom intents
		for (ResolveInfo mediaControllerResolveInfo : mediaControllerList) {
			// Removes at most one base entry per custom entry: the first match found from the end
			// with the same package and class name.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (mediaControllerResolveInfo.activityInfo.packageName
						.equals(list.get(i).activityInfo.packageName)
						&& mediaControllerResolveInfo.activityInfo.name
								.equals(list.get(i).activityInfo.name)) {
					list.remove(i); // remove duplicated packaged name,
									// we are using the info from the
									// controller
					break;
				}
			}
		}

		// Skip adding mediaControllerList if this is us
		if (citrix.android.content.Intent.getComponent(pIntent) == null
				|| !(citrix.android.content.Intent.getComponent(pIntent).getClassName().equals(pContext.getClass()
						.getName()))) {
			list.addAll(mediaControllerList); // add our items to the final list
		}

		return list;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Activity activity = getActivity();

		if (activity instanceof DialogCancelListener) {
			((DialogCancelListener) activity).handleDialogCancel(dialog);
		}
	}
}

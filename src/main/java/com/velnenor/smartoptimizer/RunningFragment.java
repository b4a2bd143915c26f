/*
 * Shows the apps that are running now, loaded off the main thread by AppListLoader, and lets the
 * user stop either all of them through the drag button or a chosen subset through the list's
 * multi-choice action mode. The kill-all path goes through an optional confirmation dialog, whose
 * skip choice is stored in SharedPreferences, then checkDefaultInputMethod(true), then
 * killAllRunningAppsandReload. The selection path copies the chosen packages into the loader's
 * mSelectedApps and forces a load, and loadInBackground stops them and filters them out of the
 * fresh list. The fragment reads and writes the loader's mApps and mSelectedApps fields directly.
 * The static dialog flag tells the background load whether to hold off.
 */
package com.velnenor.smartoptimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velnenor.smartoptimizer.clearanimate.ClearAnimateView;
import com.velnenor.smartoptimizer.commondefine.RuntimeAppEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RunningFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<RuntimeAppEntry>>, PackageAccessStateListener {
    CheckListViewAdapter mAdapter;
    ActionMode mActionMode;
    TextView mEmptyTextView;
    ProgressBar mProgressBar;
    /**
     * Lets the first onStart skip onContentChanged, because initLoader already starts a load;
     * agree() sets it back to true.
     */
    private boolean mFirstTime = true;
    AppListLoader mListLoader;
    private ClearAnimateView mClearAnimateView;

    private DragImageButton mKillAllAppsBtn;
    private SmartOptCenter mSmartOptCenter = null;
    /**
     * Static so the static loader can read it from its background thread; while it is true,
     * loadInBackground neither kills nor filters and keeps mSelectedApps for when the dialog is
     * answered.
     */
    private static boolean mIsDefaultInputDiagShown;
    /**
     * Used as both the preferences file name and the boolean key; a missing value reads as true,
     * so the confirmation shows until the user ticks its checkbox.
     */
    private final String SP_SHOW_CONFIRM_DIAG = "show_confirm_diag";
    private SharedPreferences mSPShowConfirmDialog;
    /**
     * The host activity cast in onActivityCreated, so a host that does not implement Callback
     * fails there with ClassCastException.
     */
    private Callback mCallback;

    public RunningFragment() {
        mActionMode = null;
    }

    /**
     * Starts loader 0 only once the lifecycle has reached CREATED, since the view and adapter that
     * onLoadFinished uses are created in onActivityCreated.
     */
    @Override
    public void agree() {
        mFirstTime = true;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            getLoaderManager().initLoader(0, null, RunningFragment.this);
        }


    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mSmartOptCenter = SmartOptCenter.getSmartOptCenter();
        mProgressBar = getView().findViewById(R.id.processBar);
        mEmptyTextView = getView().findViewById(R.id.empty);
        mClearAnimateView = ClearAnimateView.attach2Window(getActivity());
        ListView lv = getListView();
        mCallback = ((Callback) getActivity());
        mAdapter = new CheckListViewAdapter(getActivity());
        setListAdapter(mAdapter);
        lv.setMultiChoiceModeListener(new MultiChoiceModeListener(lv));
        // A plain tap only shows a hint; checking rows is handled by MultiChoiceModeListener.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getActivity(), getString(
                        R.string.one_click_message), Toast.LENGTH_SHORT).show();
            }
        });
        // Loader id 0 is the same id that onStart uses to recover the loader after recreation.
        if (mSmartOptCenter.isPolicyAgreed()) {
            getLoaderManager().initLoader(0, null, this);
        }

        mKillAllAppsBtn = getView().findViewById(R.id.dragImgButton);
        mKillAllAppsBtn.setScreenDiff(0, 350);
        mKillAllAppsBtn.setImageResource(R.drawable.launcher);

        mSPShowConfirmDialog = getContext().getSharedPreferences(
                SP_SHOW_CONFIRM_DIAG, Context.MODE_PRIVATE);

        mKillAllAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mApps is the loader's cached result, which is null before the first delivery and
                // right after a kill-all reset, so taps in that window only show the toast.
                if (mListLoader == null || mListLoader.mApps == null
                        || mListLoader.mApps.size() == 0) {
                    Toast.makeText(getActivity(), getString(
                            R.string.no_need_clear), Toast.LENGTH_SHORT).show();
                } else {
                    if (mSPShowConfirmDialog.getBoolean(SP_SHOW_CONFIRM_DIAG, true)) {
                        showKillAlertDialog();
                    } else {
                        checkDefaultInputMethod(true);
                    }
                }
            }
        });
    }

    /**
     * DEFAULT_INPUT_METHOD holds a component name of the form "package/class"; the part before the
     * first slash is compared, so "com.example.ime/.ImeService" matches "com.example.ime". An
     * empty or null setting yields false.
     */
    private boolean isDefaultInputMethod(String pkg) {
        String dim = Settings.Secure.getString(getContext().getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        if (!TextUtils.isEmpty(dim)) {
            String defaultPkgName = dim.split("/")[0];
            if (!TextUtils.isEmpty(defaultPkgName)) {
                return defaultPkgName.equals(pkg);
            }
        }
        return false;
    }


    private void showDefaultInputMethodAlertDialog(final boolean isFromKillAllBtn,
                                                   String title, final String defaultInputPkgName) {
        // Set before the dialog shows, so a load that starts meanwhile does not kill the selection
        // or clear it.
        mIsDefaultInputDiagShown = true;
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.launcher)
                .setTitle(R.string.app_name)
                .setMessage(String.format(getResources().getString(
                        R.string.kill_app_default_input_method_caution_message), title))
                .setCancelable(false)
                .setPositiveButton(R.string.kill_app_default_input_method_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared before reloading, so this load really kills the whole
                                // selection, the input method included.
                                mIsDefaultInputDiagShown = false;
                                if(isFromKillAllBtn) {
                                    killAllRunningAppsandReload(null);
                                } else {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    mKillAllAppsBtn.setVisibility(View.GONE);
                                    mListLoader.forceLoad();
                                }
                             }
                        })
                .setNegativeButton(R.string.kill_app_default_input_method_keep,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeping the input method either excludes it from kill-all or
                                // removes it from the selection before the reload. If it was the
                                // only selection, the reload gets an empty array.
                                mIsDefaultInputDiagShown = false;
                                if(isFromKillAllBtn) {
                                   killAllRunningAppsandReload(defaultInputPkgName);
                                } else {
                                    if (mListLoader != null && mListLoader.mSelectedApps != null
                                            && mListLoader.mSelectedApps.length != 0) {
                                        List<String> p = new ArrayList<String>(
                                                Arrays.asList(mListLoader.mSelectedApps));
                                        // List.remove(Object) drops only the first matching entry.
                                        p.remove(defaultInputPkgName);
                                        mListLoader.mSelectedApps = new String[p.size()];
                                        p.toArray(mListLoader.mSelectedApps);
                                        mProgressBar.setVisibility(View.VISIBLE);
                                        mKillAllAppsBtn.setVisibility(View.GONE);
                                        mListLoader.forceLoad();
                                    }
                                }
                            }
                        }).create().show();
    }

    /**
     * Looks for the default input method among either the loaded list (kill-all) or the selected
     * packages, and stops at the first match. For a selected package the label comes from
     * PackageManager and falls back to the package name when the package is gone. With no match it
     * proceeds as the dialog's confirm button would.
     */
    private void checkDefaultInputMethod(boolean isFromKillAllBtn) {
        boolean needToShow = false;
        String appName = "";
        String pkgName = "";
        if (isFromKillAllBtn) {
            for (RuntimeAppEntry runtimeAppEntry : mListLoader.mApps) {
                if (isDefaultInputMethod(runtimeAppEntry.mPackageName)) {
                    pkgName = runtimeAppEntry.mPackageName;
                    needToShow = true;
                    appName = runtimeAppEntry.mAppEntry.mLabel;
                    break;
                }
            }
        } else {
            for (String excluded : mListLoader.mSelectedApps) {
                pkgName = excluded;
                if (isDefaultInputMethod(pkgName)) {
                    needToShow = true;
                    try {
                        PackageManager packageManager = getContext().getPackageManager();
                        appName = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(
                                        pkgName, PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException nnfException) {
                        appName = pkgName;
                    }
                    break;
                }
            }
        }

        if (needToShow) {
            showDefaultInputMethodAlertDialog(isFromKillAllBtn, appName, pkgName);
        } else {
            if(isFromKillAllBtn) {
                killAllRunningAppsandReload(null);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mKillAllAppsBtn.setVisibility(View.GONE);
                mListLoader.forceLoad();
            }
        }
    }

    /**
     * Asks before a kill-all. If the checkbox is ticked, false is saved before proceeding, so
     * later taps go straight to checkDefaultInputMethod(true); the negative button only dismisses.
     */
    private void showKillAlertDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.checkbox_confirm, null);
        final CheckBox checkBox = view.findViewById(R.id.is_show_confirm_diag);
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.kill_all_apps_alert_message)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (checkBox.isChecked()) {
                            mSPShowConfirmDialog.edit().putBoolean(
                                    SP_SHOW_CONFIRM_DIAG, false).apply();
                        }
                        checkDefaultInputMethod(true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();

    }

    /**
     * Builds the kill list from the cached mApps, skipping excludedApp when it is non-null. For
     * example, cached [a, b, ime] with excludedApp "ime" kills [a, b]. The clear animation runs
     * only if something was killed, and there is a 500 ms pause before reloading.
     */
    private void killAllRunningAppsandReload(String excludedApp) {
        List<String> killApps = new ArrayList<>();
        for (RuntimeAppEntry runtimeAppEntry : mListLoader.mApps) {
            if (excludedApp == null || !excludedApp.equals(runtimeAppEntry.mPackageName)) {
                killApps.add(runtimeAppEntry.mPackageName);
            }
        }
        mSmartOptCenter.killSelectedRuntimeApps(killApps.toArray(new String[killApps.size()]));
        if (!killApps.isEmpty()) {
            mClearAnimateView.startClearAnimate(getView());
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the cache makes kill-all taps report nothing to clear until the new result
        // arrives in deliverResult.
        mListLoader.mApps = null;
        mProgressBar.setVisibility(View.VISIBLE);
        mKillAllAppsBtn.setVisibility(View.GONE);
        mListLoader.forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.running, viewGroup, false);
    }

    @Override
    public Loader<List<RuntimeAppEntry>> onCreateLoader(int i, Bundle bundle) {
        // The reference is kept so the fragment can set mSelectedApps and force loads without
        // going through LoaderManager.
        mListLoader = new AppListLoader(getActivity());
        return mListLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<RuntimeAppEntry>> loader,
            List<RuntimeAppEntry> apps) {
        mAdapter.setData(apps);
        // A null or empty list switches the screen to its empty state.
        setDataShown(apps == null || apps.isEmpty());
    }

    public void onLoaderReset(Loader<List<RuntimeAppEntry>> loader) {
        mAdapter.setData(null);
    }

    /**
     * flag true means no data: the list goes INVISIBLE and the empty text shows. In both cases the
     * progress bar is hidden and the kill-all button shown again.
     */
    private void setDataShown(boolean flag) {
        mProgressBar.setVisibility(View.GONE);
        if (flag) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
        mKillAllAppsBtn.setVisibility(View.VISIBLE);
        mKillAllAppsBtn.setForegroundGravity(Gravity.CENTER);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mListLoader == null) {
            // Recovers the loader after the fragment is recreated; this stays null if loader 0 was
            // never started.
            mListLoader = (AppListLoader) getLoaderManager().<List<RuntimeAppEntry>>getLoader(0);
        }
        // List and button stay hidden behind the progress bar until onLoadFinished calls
        // setDataShown.
        getListView().setVisibility(View.GONE);
        if (mActionMode != null) {
            // Ends any open selection, so checked rows never carry over a stop/start cycle.
            mActionMode.finish();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mKillAllAppsBtn.setVisibility(View.GONE);
        if (!mFirstTime && mListLoader != null) {
            // onContentChanged forces a load if the loader is started, otherwise it marks the
            // content changed for onStartLoading to pick up, so each return to the screen
            // refreshes the list.
            mListLoader.onContentChanged();
        } else {
            mFirstTime = false;
        }
    }

    /**
     * Keeps mSelectedItems, a list of package names, alongside the ListView's own checked state
     * for the lifetime of one action mode.
     */
    private class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        private List<String> mSelectedItems = new ArrayList<String>();
        private ListView mListView;
        private TextView mTitleTextView;

        private MultiChoiceModeListener(ListView listView) {
            mListView = listView;
        }

        /**
         * Shows checkboxes on every row, starts the title count at "0", keeps the mode so onStart
         * can finish it, and tells the host the mode is active.
         */
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.force_stop, menu);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.action_mode_bar, null);
            actionMode.setCustomView(v);
            mActionMode = actionMode;
            mCallback.onActonModeChange(true);
            mTitleTextView = v.findViewById(R.id.title);
            mTitleTextView.setText("0");
            mAdapter.setCheckable(true);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        /**
         * false means the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Restores the non-selection state. The kill-all button comes back because
            // onItemCheckedStateChanged hides it while anything is checked.
            mSelectedItems.clear();
            mAdapter.setCheckable(false);
            mAdapter.notifyDataSetChanged();
            mCallback.onActonModeChange(false);
            mActionMode = null;
            if (mKillAllAppsBtn != null) {
                mKillAllAppsBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Only the R.id.cancel item stops apps. The selection is copied into the loader before
            // finish() triggers onDestroyActionMode, which clears mSelectedItems.
            if (menuItem.getItemId() == R.id.cancel) {
                // Dropping the cache makes kill-all taps report nothing to clear until the reload
                // delivers.
                mListLoader.mApps = null;
                mListLoader.mSelectedApps = new String[mSelectedItems.size()];
                mSelectedItems.toArray(mListLoader.mSelectedApps);
                checkDefaultInputMethod(false);
            }
            actionMode.finish();
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position,
                long id, boolean checked) {
            if (checked) {
                mSelectedItems.add(mAdapter.getItem(position).mAppEntry.mPkgName);
            } else {
                mSelectedItems.remove(mAdapter.getItem(position).mAppEntry.mPkgName);
            }
            // The title shows the ListView's checked count rather than mSelectedItems.size().
            mTitleTextView.setText(Integer.toString(mListView.getCheckedItemCount()));
            mAdapter.notifyDataSetChanged();
            if (mKillAllAppsBtn != null) {
                if (!mSelectedItems.isEmpty()) {
                    mKillAllAppsBtn.setVisibility(View.GONE);
                } else {
                    mKillAllAppsBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * mCheckable switches every row between showing and hiding its checkbox; setData replaces the
     * whole contents, and null just empties the adapter.
     */
    private class CheckListViewAdapter extends ArrayAdapter<RuntimeAppEntry> {
        private boolean mCheckable;

        public void setData(List<RuntimeAppEntry> list) {
            clear();
            if (list != null) {
                for (RuntimeAppEntry data : list) {
                    add(data);
                }
            }
        }

        private void setCheckable(boolean checkable) {
            mCheckable = checkable;
        }

        private CheckListViewAdapter(Context context) {
            super(context, R.layout.running_item);
        }

        /**
         * Reuses row views through the ViewHolder kept in each view's tag. Recycled rows are fully
         * rebound, so they never show a previous row's data or check state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.running_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.icon);
                viewHolder.textView = convertView.findViewById(R.id.text_view);
                viewHolder.checkBox = convertView.findViewById(R.id.selected_check_box);
                viewHolder.appProcessNum =
                        convertView.findViewById(R.id.app_process_num);
                viewHolder.appMem = convertView.findViewById(R.id.app_mem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RuntimeAppEntry item = getItem(position);
            if (item != null) {
                viewHolder.icon.setImageDrawable(item.mAppEntry.mIcon);
                viewHolder.textView.setText(item.mAppEntry.mLabel);
                String memStr = getString(R.string.app_mem) + item.getSystemMemoryStringValue(
                        RuntimeAppEntry.MEMTYPE_APP);
                viewHolder.appMem.setText(memStr);
                String processNumStr = getString(R.string.app_process_num) + " : " + item.mRunningApps.size();
                viewHolder.appProcessNum.setText(processNumStr);
            }
            if (mCheckable) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
            // The checkbox mirrors the ListView's checked state for this position, so a recycled
            // view can't keep another row's tick.
            viewHolder.checkBox.setChecked(((ListView) parent).isItemChecked(position));
            return convertView;
        }

        private class ViewHolder {
            private CheckBox checkBox;
            private ImageView icon;
            private TextView textView;
            private TextView appMem;
            private TextView appProcessNum;
        }
    }

    /**
     * Receives true when the selection action mode opens and false when it closes.
     */
    public interface Callback {
        void onActonModeChange(boolean flag);
    }

    /**
     * Static, so it holds no reference to the fragment. It caches the last result in mApps and
     * takes from the fragment, through mSelectedApps, the packages to stop on the next load.
     */
    static class AppListLoader extends AsyncTaskLoader<List<RuntimeAppEntry>> {
        final OptimizeFragment.InterestingConfigChanges mLastConfig = new OptimizeFragment.InterestingConfigChanges();
        final PackageManager mPm;
        final SmartOptCenter mSmartCentor;
        List<RuntimeAppEntry> mApps;
        String[] mSelectedApps = null;

        AppListLoader(Context context) {
            super(context);
            mPm = getContext().getPackageManager();
            mSmartCentor = SmartOptCenter.getSmartOptCenter();
        }

        /**
         * Runs off the main thread. It stops mSelectedApps and waits 500 ms, fetches a fresh list,
         * drops the stopped packages, sorts by label and clears the selection. While the input
         * method dialog is open it skips the stopping, the filtering and the clearing. For
         * example, selection ["a"] with fresh list [a, b] returns [b] and leaves mSelectedApps
         * null.
         */
        public List<RuntimeAppEntry> loadInBackground() {
            if(!mIsDefaultInputDiagShown) {
                mSmartCentor.killSelectedRuntimeApps(mSelectedApps);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            List<RuntimeAppEntry> l = mSmartCentor.getRuntimeAppEntriesNew();
            if (mSelectedApps != null && mSelectedApps.length > 0 && !mIsDefaultInputDiagShown) {
                for (Iterator<RuntimeAppEntry> i = l.iterator(); i
                        .hasNext();) {
                    RuntimeAppEntry appEntry = i.next();
                    for (String excluded : mSelectedApps) {
                        if (excluded.equals(appEntry.mPackageName)) {
                            i.remove();
                        }
                    }
                }
            }
            if (l != null && l.size() > 0) {
                Collections.sort(l, ALPHA_COMPARATOR);
            }
            if (!mIsDefaultInputDiagShown) {
                mSelectedApps = null;
            }
            return l;
        }

        /**
         * Always caches the result so the fragment can read it, and passes it on only while
         * started.
         */
        public void deliverResult(List<RuntimeAppEntry> list) {
            mApps = list;
            if (isStarted()) {
                super.deliverResult(list);
            }
        }

        /**
         * Hands over the cached list at once, then reloads when content was marked changed,
         * nothing is cached, or applyNewConfig reports a configuration change.
         */
        protected void onStartLoading() {
            if (mApps != null) {
                deliverResult(mApps);
            }
            boolean flag = mLastConfig.applyNewConfig(getContext().getResources());
            if (takeContentChanged() || mApps == null || flag) {
                forceLoad();
            }
        }

        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Cancels any running load and drops the cache, so the next start loads again.
         */
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mApps != null) {
                mApps = null;
            }
        }
    }

    /**
     * Orders entries by label with a Collator for the default locale, giving the locale's
     * alphabetical order rather than raw char-code order.
     */
    public static final Comparator<RuntimeAppEntry> ALPHA_COMPARATOR = new Comparator<RuntimeAppEntry>() {
        private final Collator sCollator = Collator.getInstance();

        public int compare(RuntimeAppEntry lhs, RuntimeAppEntry rhs) {
            return sCollator.compare(lhs.mAppEntry.mLabel, rhs.mAppEntry.mLabel);
        }
    };
}

/*
 * Lists the installed apps, sorted by label, each with its power-optimization level, and lets the
 * user change one app's level from a bottom sheet or every app's level with a switch.
 * onActivityCreated builds the level choices from two string arrays, registers an AppInfoHandler
 * with the shared SmartOptCenter and starts loader 0, but only once the policy is agreed;
 * otherwise agree() starts it later. Level changes are sent to SmartOptCenter, and when it posts
 * MSG_NOTIFY for a disable or enable, the handler hides the progress dialog and redraws the rows.
 * onStart reloads the list when the center's package-list permission value or its reload flag has
 * changed.
 */
package com.velnenor.smartoptimizer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnenor.smartoptimizer.commondefine.AppEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OptimizeFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<AppEntry>>, PackageAccessStateListener {

    private static final String TAG = "OptimizeFragment";

    /**
     * Confirmation dialog for turning on "optimize all", kept so onStop can dismiss it.
     */
    private AlertDialog mOptBuilderDialog;
    /**
     * Created on first use and reused; only the handler closes it, after a disable or enable
     * notification.
     */
    private ProgressDialog mProgressDialog = null;
    TextView mEmptyTextView;
    Switch mOptimizeAllSwitch;
    Switch mSwAutoOptimize;
    private View mRelativeAutoOpt;
    AppListAdapter mAdapter;
    AppListLoader mListLoader;
    ProgressBar mProgressBar;
    /**
     * List from the last load, in the same order as the adapter rows, so a clicked row position
     * indexes it directly; null until the first load finishes.
     */
    List<AppEntry> mAppEntries = null;
    TextView mDescriptionTextView;
    public SmartOptCenter mSmartOptCenter = null;

    private AppInfoHandler mHandler = null;
    private Context mContext;
    /**
     * Entry i is shown for the level whose enum ordinal is i, so the order of the string arrays
     * must match AppEntry.POLevel.
     */
    private List<POLevelListViewParam> mPOLevelList = new ArrayList<>();
    /**
     * -1 means the permission value has not been read yet; onStart uses it as a baseline to detect
     * a change.
     */
    private int mOldPackageListPermission = -1;
    /**
     * Last bottom sheet shown, kept so onStart can close it when the list is about to be reloaded.
     */
    private BottomSheetDialog mBottomSheetDialog = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        final String[] PO_LEVEL_NAME = getResources().getStringArray(R.array.po_level_name);
        final String[] PO_LEVEL_DESCRIPTION = getResources().getStringArray(R.array.po_level_description);
        // Names drive the loop and descriptions are read at the same index, so the description
        // array needs at least as many entries. The isEmpty check stops the list from doubling
        // when the view is recreated while this instance survives.
        if (mPOLevelList.isEmpty()) {
            for (int i = 0; i < PO_LEVEL_NAME.length; i++) {
                POLevelListViewParam poLevelListViewParam = new POLevelListViewParam();
                poLevelListViewParam.name = PO_LEVEL_NAME[i];
                poLevelListViewParam.description = PO_LEVEL_DESCRIPTION[i];
                mPOLevelList.add(poLevelListViewParam);
            }
        }
        mSmartOptCenter = SmartOptCenter.getSmartOptCenter();
        mHandler = new AppInfoHandler();
        // The same handler is passed to start and registered for notifications; onDestroy
        // unregisters it.
        mSmartOptCenter.start(mHandler);
        mSmartOptCenter.addNotifyHandler(mHandler);
        mAdapter = new AppListAdapter(getActivity());
        setListAdapter(mAdapter);
        mProgressBar = getView().findViewById(R.id.processBar);
        mEmptyTextView = getView().findViewById(R.id.empty);
        mDescriptionTextView = getView().findViewById(R.id.po_description);
        mOptimizeAllSwitch = getView().findViewById(R.id.optimzeAll);
        // Set before the listener is attached, so this initial state does not trigger an optimize
        // or restore.
        mOptimizeAllSwitch.setChecked(mSmartOptCenter.getmOptAllStatus());
        mOptimizeAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // Ignores changes where the switch only catches up with the stored status, such as
                // the setChecked in onStop or after "disagree". Turning on only asks for
                // confirmation, and the status is stored when the user agrees; turning off is
                // stored and applied at once.
                if (mSmartOptCenter.getmOptAllStatus() != isChecked) {
                    if (isChecked) {
                        showOptAlertMessage();
                    } else {
                        mSmartOptCenter.setmOptAllStatus(false);
                        optimizeOrRestoreAll(false);
                    }
                }
            }
        });

        mSwAutoOptimize = getView().findViewById(R.id.sw_auto_optimize);
        mSwAutoOptimize.setChecked(SmartOptCenter.getSmartOptCenter().getAutoOptimizeStatus());
        mSwAutoOptimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SmartOptCenter.getSmartOptCenter().setAutoOptimizeStatus(isChecked);
            }
        });

        mRelativeAutoOpt = getView().findViewById(R.id.relative_auto_opt);

        // Without agreement no loader exists yet, and agree() creates it later.
        if (mSmartOptCenter.isPolicyAgreed()) {
            getLoaderManager().initLoader(0, null, this);
        }
        mDescriptionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.optimize, container, false);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // Also guards against a click before the first load, while mAppEntries is still null.
        if (mAppEntries == null || mAppEntries.size() <= 0 || position >= mAppEntries.size()) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(mContext, R.style.bottom_sheet_dialog);
        View DialogSheetView = LayoutInflater.from(mContext).inflate(R.layout.dialog_po_level, null);

        TextView tvName = DialogSheetView.findViewById(R.id.app_label);
        tvName.setText(mAppEntries.get(position).mLabel);

        final ListView listView = DialogSheetView.findViewById(R.id.listView);
        final POLevelListViewAdapter listViewAdapter = new POLevelListViewAdapter();
        listViewAdapter.setSelectedItem(mAppEntries.get(position).mPOLevel);
        final ViewHolder viewHolder = new ViewHolder();
        // Refers to the clicked row's level text, so the new level shows at once without waiting
        // for the handler's redraw.
        viewHolder.poLevel = v.findViewById(R.id.po_level);
        listView.setAdapter(listViewAdapter);

        // Click Listeners
        final AppEntry appEntry = mAppEntries.get(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Refresh-show
                for (int i = 0; i < listViewAdapter.getCount(); i ++) {
                    POLevelListViewHolder poLevelListViewHolder = new POLevelListViewHolder();
                    poLevelListViewHolder.ivIcon = listViewAdapter.getView(i, null, parent)
                            .findViewById(R.id.is_selected);
                    poLevelListViewHolder.tvName = listViewAdapter.getView(i, null, parent)
                            .findViewById(R.id.power_optimizer_txt);
                    poLevelListViewHolder.tvDescription = listViewAdapter.getView(i, null, parent)
                            .findViewById(R.id.power_optimizer_description);
                    if (position == i) {
                        poLevelListViewHolder.ivIcon.setVisibility(View.VISIBLE);
                        poLevelListViewHolder.tvName.setTextColor(Color.BLUE);
                        poLevelListViewHolder.tvDescription.setTextColor(Color.BLUE);
                    } else {
                        poLevelListViewHolder.ivIcon.setVisibility(View.INVISIBLE);
                        poLevelListViewHolder.tvName.setTextColor(Color.BLACK);
                        poLevelListViewHolder.tvDescription.setTextColor(Color.BLACK);
                    }
                }
                // The chosen row position maps to a level by enum ordinal, the same order as
                // mPOLevelList. A position past the known levels changes nothing, but the sheet
                // still closes.
                if (position == AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal()) {
                    viewHolder.poLevel.setText(R.string.po_level_0);
                    optimizeOrRestoreSingle(appEntry,AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER);
                } else if (position == AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal()) {
                    viewHolder.poLevel.setText(R.string.po_level_1);
                    optimizeOrRestoreSingle(appEntry,AppEntry.POLevel.PO_LEVEL_INTELLIGENT);
                } else if (position == AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal()) {
                    optimizeOrRestoreSingle(appEntry,AppEntry.POLevel.PO_LEVEL_ENHANCE);
                    viewHolder.poLevel.setText(R.string.po_level_2);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(DialogSheetView);

        // Sized after the content is set, so that all level rows are visible at once.
        setPoLevelListViewHeight(listView);
        dialog.show();
        mBottomSheetDialog = dialog;
    }

    /**
     * reset listView height
     * adapt to max font scale
     * @param listView
     */
    private void setPoLevelListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its natural
        // height and the heights are summed.
        for (int i = 0, more = adapter.getCount(); i < more; i ++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // adapt to max font scale
        final float fontscale = Resources.getSystem().getConfiguration().fontScale;
        // Adds one divider between each pair of rows; for example, 3 rows of 100 px with a 2 px
        // divider give 300 + 2 × 2 = 304.
        int realTotalHeight = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        // Uses the system font scale, not the app's; at 1.3 the 304 px becomes round(395.2) + 1 =
        // 396.
        if (fontscale > 1) {
            realTotalHeight = Math.round(realTotalHeight * fontscale) + 1;
        }

        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                realTotalHeight));
    }

    @Override
    public void onStart() {
        super.onStart();
        // show auto optimize feature if supported
        if (SmartOptCenter.getSmartOptCenter().isPoProviderExist()) {
            mRelativeAutoOpt.setVisibility(View.VISIBLE);
        } else {
            mRelativeAutoOpt.setVisibility(View.GONE);
        }
        if (mListLoader == null) {
            // Picks up loader 0 if the LoaderManager already holds one, for example after the view
            // is recreated; stays null if the policy was never agreed.
            mListLoader = (AppListLoader) getLoaderManager().<List<AppEntry>>getLoader(0);
        }
        // set auto optimize switch status
        mSwAutoOptimize.setChecked(SmartOptCenter.getSmartOptCenter().getAutoOptimizeStatus());
        // need reload app list if permission of access package info changes
        boolean reload = false;
        // The first onStart only records the baseline; later calls compare against it and reload
        // when it differs.
        if (-1 == mOldPackageListPermission) {
            Log.d(TAG, "mOldPackageListPermission == -1");
            mOldPackageListPermission = mSmartOptCenter.getPOPackageListPermission();
        } else {
            int tmpRet = mSmartOptCenter.getPOPackageListPermission();
            if (tmpRet != mOldPackageListPermission) {
                Log.d(TAG, "permission chg from " + mOldPackageListPermission + " to " + tmpRet);
                mOldPackageListPermission = tmpRet;
                reload = true;
                // The open sheet indexes the list that is about to be replaced, so it is closed.
                if (null != mBottomSheetDialog && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
            } else {
                Log.d(TAG, "permission not changed");
            }
        }

        // reload if needed
        if (reload || mSmartOptCenter.getIsNeedReload()) {
            // If no loader exists yet, the center's reload flag is left set so a later onStart can
            // try again.
            if (mListLoader != null) {
                // Forces a load if the loader is started; otherwise it marks the content changed,
                // which onStartLoading picks up through takeContentChanged.
                mListLoader.onContentChanged();
                mSmartOptCenter.setmIsNeedReload(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOptBuilderDialog != null) {
            mOptBuilderDialog.dismiss();
        }
        // If the confirmation was dismissed without an answer, the switch shows "on" while the
        // stored status is off; this resets it, and the listener's guard keeps that from
        // triggering a restore.
        mOptimizeAllSwitch.setChecked(mSmartOptCenter.getmOptAllStatus());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the handler so the center stops posting to a destroyed fragment.
        if (mSmartOptCenter != null) {
            mSmartOptCenter.removeNotifyHandler(mHandler);
            mSmartOptCenter = null;
        }
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
        // Kept so onStart can signal content changes to this loader directly.
        mListLoader = new AppListLoader(getActivity());
        return mListLoader;
    }

    public void showOptAlertMessage() {
        // Not cancelable, so the user must pick a button. "Disagree" turns the switch back off;
        // its listener then sees the stored status already equal to the switch and does nothing.
        mOptBuilderDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.opt_reminder_title)
                .setMessage(R.string.opt_reminder_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opt all apps.
                        mSmartOptCenter.setmOptAllStatus(true);
                        optimizeOrRestoreAll(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOptimizeAllSwitch.setChecked(false);
                        mSmartOptCenter.setmOptAllStatus(false);
                        dialog.dismiss();
                    }
                })
                .create();
        mOptBuilderDialog.show();
    }

    @Override
    public void onLoaderReset(Loader<List<AppEntry>> loader) {
        // Empties the rows; mAppEntries keeps the old list until the next load finishes.
        mAdapter.setData(null);
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        // The adapter and mAppEntries receive the same list in the same order, which keeps row
        // positions valid for onListItemClick.
        mAdapter.setData(data);
        mAppEntries = data;
        setDataShown(data.isEmpty());
    }

    private void setDataShown(boolean isEmpty) {
        // The progress bar only covers the first load; once any result arrives, either the list or
        // the empty text is shown.
        mProgressBar.setVisibility(View.GONE);
        if (isEmpty) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    private void optimizeOrRestoreAll(boolean isOptimize) {
        // Does nothing, with no progress dialog, when no apps are loaded.
        if (mAppEntries != null && mAppEntries.size() >0 ) {
            AppEntry[] appEntries = new AppEntry[mAppEntries.size()];
            mAppEntries.toArray(appEntries);
            // The spinner stays up until AppInfoHandler receives the matching notification.
            showProcessDialog(true);
            if (isOptimize) {
                mSmartOptCenter.disableAutoStart(appEntries);
            } else {
                mSmartOptCenter.enableAutoStart(appEntries);
            }
        }
    }

    /**
     * Sends a one-element array with the chosen level; no progress dialog is shown for a single
     * app.
     */
    private void optimizeOrRestoreSingle(AppEntry appEntry, AppEntry.POLevel poLevel) {
        if (appEntry != null) {
            AppEntry[] appEntries = new AppEntry[1];
            appEntries[0] = appEntry;
            mSmartOptCenter.enableOrDisableAutoStartInner(appEntries, poLevel);
        }
    }

    private void showProcessDialog(boolean show) {
        // Reused across calls; the settings are reapplied on each call, so show and hide both work
        // on the same instance.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!show) {
            mProgressDialog.dismiss();
        } else {
            mProgressDialog.setMessage(getString(R.string.running_app_process_info));
            mProgressDialog.show();
        }
    }

    @Override
    public void agree() {
        // Called from outside this fragment's own callbacks, so it checks that the fragment is at
        // least CREATED before touching the LoaderManager. initLoader reuses an existing loader 0
        // instead of creating a second one.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Collator of the default locale, so labels sort by language rules rather than by raw
     * character codes.
     */
    public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.mLabel, object2.mLabel);
        }
    };

    /**
     * Created in onActivityCreated, so the no-argument Handler constructor binds it to the main
     * thread's looper and it can touch views directly.
     */
    private class AppInfoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_NOTIFY for a disable or enable is handled. It closes the progress dialog if
            // one exists and redraws the rows. All other messages are ignored.
            if (msg.what == SmartOptCenter.MSG_NOTIFY) {
                switch (msg.arg1) {
                    case SmartOptCenter.MSG_DISABLE_AUTOSTART:
                    case SmartOptCenter.MSG_ENABLE_AUTOSTART:
                        if (mProgressDialog != null) {
                            showProcessDialog(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        Log.d(TAG, "received disable/enable messages");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rows are inflated once, and their ViewHolder is stored as the view tag so that recycled rows
     * skip the findViewById calls.
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater mInflater;

        AppListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces all rows; passing null leaves the adapter empty.
         */
        public void setData(List<AppEntry> data) {
            clear();
            if (data != null) {
                for (AppEntry appEntry : data) {
                    add(appEntry);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.optimze_item, parent, false);
                holder = new ViewHolder();
                holder.img = convertView.findViewById(R.id.icon);
                holder.title = convertView.findViewById(R.id.text);
                holder.subText = convertView.findViewById(R.id.sub_text);
                holder.poLevel = convertView.findViewById(R.id.po_level);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppEntry items = getItem(position);
            if (items != null) {
                holder.img.setImageDrawable(items.mIcon);
                holder.title.setText(items.mLabel);
                // Concatenates the entry's bit type with a localized suffix string.
                holder.subText.setText(items.mBitType + OptimizeFragment.this.getResources().getString(R.string.bit_string));
                switch (items.mPOLevel) {
                    case PO_LEVEL_NO_OPTIMIZER:
                        Log.d(TAG, "set po:" + items.mPkgName + " "  + "level_0");
                        holder.poLevel.setText(R.string.po_level_0);
                        break;
                    case PO_LEVEL_INTELLIGENT:
                        Log.d(TAG, "set po:" + items.mPkgName + " "  + "level_1");
                        holder.poLevel.setText(R.string.po_level_1);
                        break;
                    case PO_LEVEL_ENHANCE:
                        Log.d(TAG, "set po:" + items.mPkgName + " "  + "level_2");
                        holder.poLevel.setText(R.string.po_level_2);
                        break;
                    default:
                        break;
                }
            }
            return convertView;
        }
    }

    /**
     * Used for adapter rows and, in onListItemClick, to hold just the clicked row's level text.
     */
    public final class ViewHolder {
        public ImageView img;
        public TextView title;
        public TextView subText;
        public TextView poLevel;
    }


    /**
     * Remembers the last configuration and density, so the loader reloads only when something that
     * affects labels or icons changed.
     */
    static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new values and returns a bitmask of the fields that differed.
            int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            // On the first call mLastDensity is 0, so the density differs and the method returns
            // true, which forces the first load.
            if (densityChanged || (configChanges & (ActivityInfo.CONFIG_LOCALE
                    | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }

    /**
     * Loads the app list on a worker thread, caches the last result and delivers it again when
     * restarted.
     */
    static class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
        final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        final PackageManager mPm;

        List<AppEntry> mApps;
        final SmartOptCenter mSmartCentor;

        AppListLoader(Context context) {
            super(context);
            mPm = getContext().getPackageManager();
            mSmartCentor = SmartOptCenter.getSmartOptCenter();
        }
        @Override
        public List<AppEntry> loadInBackground() {
             Log.d(TAG, " start loading");
            List<AppEntry> entries = mSmartCentor.reLoadAppEntriesNew();
            if (entries != null) {
                Collections.sort(entries, ALPHA_COMPARATOR);
                Log.d(TAG, " end loading");
            }
            return entries;
        }

        @Override
        public void deliverResult(List<AppEntry> apps) {
            // The result is cached even while stopped, so the next onStartLoading can hand it over
            // without reloading.
            mApps = apps;

            if (isStarted()) {
                super.deliverResult(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached list is shown immediately, and a fresh load follows only if the content
            // changed, nothing is cached yet, or the configuration changed.
            if (mApps != null)  {
                deliverResult(mApps);
            }

            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());
            if (takeContentChanged() || mApps == null || configChange) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels any running background load while the loader is stopped.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Reset drops the cache, so the next start loads again from scratch.
            super.onReset();

            onStopLoading();
            if (mApps != null) {
                mApps = null;
            }
        }
    }

    /**
     * Name and description of one level row in the bottom sheet.
     */
    private static class POLevelListViewParam {
        String name;
        String description;
    }

    private static class POLevelListViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvDescription;
    }

    /**
     * Lists every level from mPOLevelList and highlights the one matching mPOLevel, which
     * setSelectedItem must set before the rows are drawn.
     */
    private class POLevelListViewAdapter extends BaseAdapter {

        private AppEntry.POLevel mPOLevel;

        @Override
        public int getCount() {
            return mPOLevelList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPOLevelList.get(position);
        }

        public void setSelectedItem(AppEntry.POLevel poLevel) {
            mPOLevel = poLevel;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on every call, but it is replaced by the stored tag when
            // the view is recycled.
            POLevelListViewHolder poLevelListViewHolder = new POLevelListViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_po_level_adapter, null);
                poLevelListViewHolder.ivIcon = convertView.findViewById(R.id.is_selected);
                poLevelListViewHolder.tvName = convertView.findViewById(R.id.power_optimizer_txt);
                poLevelListViewHolder.tvDescription = convertView.findViewById(R.id.power_optimizer_description);
                // hold the view to avoid repeated positioning .
                convertView.setTag(poLevelListViewHolder);
            } else {
                // Tag, visit directly
                poLevelListViewHolder = (POLevelListViewHolder) convertView.getTag();
            }

            poLevelListViewHolder.tvName.setText(mPOLevelList.get(position).name);
            poLevelListViewHolder.tvDescription.setText(mPOLevelList.get(position).description);

            // Row position and enum ordinal share the same order, so a match marks the app's
            // current level with a visible check and blue text.
            if (position == mPOLevel.ordinal()) {
                poLevelListViewHolder.ivIcon.setVisibility(View.VISIBLE);
                poLevelListViewHolder.tvName.setTextColor(Color.BLUE);
                poLevelListViewHolder.tvDescription.setTextColor(Color.BLUE);
            } else {
                poLevelListViewHolder.ivIcon.setVisibility(View.INVISIBLE);
                poLevelListViewHolder.tvName.setTextColor(Color.BLACK);
                poLevelListViewHolder.tvDescription.setTextColor(Color.BLACK);
            }
            return convertView;
        }
    }
}

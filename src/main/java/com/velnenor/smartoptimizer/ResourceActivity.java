/*
 * Shows, for one app package named in the launching Intent, a list of resource categories with
 * each one's share of a total usage value, sorted largest first. onCreate copies the per-category
 * doubles from the Intent extras into map, builds icon and label lookups for the same keys, fills
 * the header with the app's name and icon, and starts loader 0. ResourceListLoader merges the
 * permission groups reported by SmartOptCenter's service with the remaining categories in map on a
 * background thread, and onLoadFinished hands the sorted list to ResourceListAdapter. The adapter
 * binds each row and, for controllable entries, sends switch changes back through the service's
 * setPermission. The package name sits in a static field that the nested loader and adapter read.
 */
package com.velnenor.smartoptimizer;

import android.Manifest;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.util.AppPermissionGroupPO;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ResourceActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks<List<ResourceActivity.ResourceEntry>> {
    public static String TAG = "ResourceActivity";
    public static String PACKAGE_NAME = "packageName";
    public static String USER_ID = "userId";
    /**
     * These strings serve both as Intent extra names carrying each category's value and as keys of
     * map, stringDrawableMap and stringLabelMap; NETWORK is also matched against permission group
     * names returned by the service.
     */
    public static String WIFI = "Wifi";
    public static String CPU = "CPU";
    public static String WAKELOCK = "Wakelock";
    public static String SENSOR = "Sensor";
    public static String FLASH_LIGHT = "Flash light";
    public static String BLUETOOTH = "Bluetooth";
    public static String AUDIO = "Audio";
    public static String VIDEO = "Video";
    public static String NETWORK = "com.velnenor.cta.model.Manifest.permission_group.NETWORK";
    public static String TOTAL = "Total";

    /**
     * Static so the static nested loader and adapter can read it; each onCreate overwrites it.
     */
    static String mPackageName;
    ResourceListAdapter mAdapter;
    ProgressBar mProgressBar;
    TextView mTitle;
    ImageView mIcon;
    /**
     * Category key to the value read from the extras; the TOTAL entry is the divisor the loader
     * uses to turn every other value into a percentage.
     */
    HashMap<String, Double> map = new HashMap<String, Double>();
    /**
     * Drawable ids per category key; TOTAL has none, which holds because the loader skips TOTAL
     * before looking up icons.
     */
    HashMap<String, Integer> stringDrawableMap = new HashMap<String, Integer>();
    HashMap<String, Integer> stringLabelMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPackageName = intent.getStringExtra(PACKAGE_NAME);
        int userId = intent.getIntExtra(USER_ID, 0);

        // getDoubleExtra returns 0 for an absent extra, and the loader only lists categories above
        // 0, so a missing extra hides that category.
        double Wifi = intent.getDoubleExtra(WIFI, 0);
        double cpu = intent.getDoubleExtra(ResourceActivity.CPU, 0);
        double Wakelock = intent.getDoubleExtra(WAKELOCK, 0);
        double Sensor = intent.getDoubleExtra(SENSOR, 0);
        double FlashLight = intent.getDoubleExtra(FLASH_LIGHT, 0);
        double Bluetooth = intent.getDoubleExtra(BLUETOOTH, 0);
        // Camera and location are keyed by the platform permission group names so the loader can
        // match them against the names in the service's permission list.
        double Camera = intent.getDoubleExtra(Manifest.permission_group.CAMERA, 0);
        double Location = intent.getDoubleExtra(Manifest.permission_group.LOCATION, 0);
        double audio = intent.getDoubleExtra(AUDIO, 0);
        double video = intent.getDoubleExtra(VIDEO, 0);
        double Network = intent.getDoubleExtra(NETWORK, 0);
        double Total = intent.getDoubleExtra(TOTAL, 0);
        map.put(WIFI, Wifi);
        map.put(CPU, cpu);
        map.put(WAKELOCK, Wakelock);
        map.put(SENSOR, Sensor);
        map.put(FLASH_LIGHT, FlashLight);
        map.put(BLUETOOTH, Bluetooth);
        map.put(Manifest.permission_group.CAMERA, Camera);
        map.put(Manifest.permission_group.LOCATION, Location);
        map.put(NETWORK, Network);
        map.put(AUDIO, audio);
        map.put(VIDEO, video);
        map.put(TOTAL, Total);
        Log.i(TAG, map.toString());

        setContentView(R.layout.resource);

        stringDrawableMap.put(WIFI, R.drawable.wifi);
        stringDrawableMap.put(CPU, R.drawable.cpu);
        stringDrawableMap.put(WAKELOCK, R.drawable.wakelock);
        stringDrawableMap.put(SENSOR, R.drawable.sensor);
        stringDrawableMap.put(FLASH_LIGHT, R.drawable.flashlight);
        stringDrawableMap.put(BLUETOOTH, R.drawable.bluetooth);
        stringDrawableMap.put(Manifest.permission_group.CAMERA, R.drawable.ic_launcher);
        stringDrawableMap.put(Manifest.permission_group.LOCATION, R.drawable.ic_launcher);
        stringDrawableMap.put(NETWORK, R.drawable.network);
        stringDrawableMap.put(AUDIO, R.drawable.ic_launcher);
        stringDrawableMap.put(VIDEO, R.drawable.ic_launcher);

        stringLabelMap.put(WIFI, R.string.wifi);
        stringLabelMap.put(CPU, R.string.cpu);
        stringLabelMap.put(WAKELOCK, R.string.wakelock);
        stringLabelMap.put(SENSOR, R.string.sensor);
        stringLabelMap.put(FLASH_LIGHT, R.string.flashlight);
        stringLabelMap.put(BLUETOOTH, R.string.bluetooth);
        stringLabelMap.put(Manifest.permission_group.CAMERA, R.string.camera);
        stringLabelMap.put(Manifest.permission_group.LOCATION, R.string.location);
        stringLabelMap.put(NETWORK, R.string.network);
        stringLabelMap.put(AUDIO, R.string.audio);
        stringLabelMap.put(VIDEO, R.string.video);

        mProgressBar = findViewById(R.id.processBar);
        mTitle = findViewById(R.id.title);
        mIcon = findViewById(R.id.icon);
        mAdapter = new ResourceListAdapter(this);
        setListAdapter(mAdapter);

        // The home button shown as an up arrow is handled in onOptionsItemSelected, which finishes
        // the activity.
        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        CharSequence appName = null;
        Drawable appIcon = null;
        // If the package is not installed, appName and appIcon stay null and the fallbacks below
        // show the user id and the default activity icon instead.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(mPackageName, 0);
            appName = appInfo.loadLabel(getPackageManager());
            appIcon = appInfo.loadIcon(getPackageManager());
            mTitle.setText(appName);
            mIcon.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String userIdLabel = Integer.toString(userId);
        if (appName == null) {
            mTitle.setText(userIdLabel);
        }
        if (appIcon == null) {
            mIcon.setImageDrawable(getPackageManager().getDefaultActivityIcon());
        }

        // Loader id 0 is what onResume later looks up, so the two ids must stay equal.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the activity resumes, so switch states are re-read from the service
        // after returning; getLoader(0) is non-null because onCreate registered it first.
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public Loader<List<ResourceEntry>> onCreateLoader(int id, Bundle args) {
        // The activity's maps are passed by reference, so the loader reads the same instances on
        // its background thread.
        return new ResourceListLoader(this, map, stringDrawableMap, stringLabelMap);
    }

    @Override
    public void onLoadFinished(Loader<List<ResourceEntry>> loader,
            List<ResourceEntry> data) {
        // An empty result hides the list and a non-empty one shows it; the progress bar is hidden
        // in both cases.
        mAdapter.setData(data);
        if (data.isEmpty()) {
            setDataShown(true);
        } else {
            setDataShown(false);
        }
    }

    private void setDataShown(boolean yes) {
        mProgressBar.setVisibility(View.GONE);
        if (yes) {
            getListView().setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ResourceActivity.ResourceEntry>> loader) {
        // Clears the adapter so rows from a discarded result are not kept.
        mAdapter.setData(null);
    }

    /**
     * Builds the row list off the main thread and caches the last result so a restart can
     * redeliver it without another load.
     */
    private static class ResourceListLoader
            extends AsyncTaskLoader<List<ResourceEntry>> {
        SmartOptCenter mSc = SmartOptCenter.getSmartOptCenter();
        final PackageManager mPm;
        List<ResourceEntry> mResources;
        HashMap<String, Double> mPower;
        HashMap<String, Integer> mIcons;
        HashMap<String, Integer> mLabels;

        ResourceListLoader(Context context,
                HashMap<String, Double> rawMap,
                HashMap<String, Integer> iconMap,
                HashMap<String, Integer> labelMap) {
            super(context);
            mPower = rawMap;
            mPm = getContext().getPackageManager();
            mIcons = iconMap;
            mLabels = labelMap;
        }

        @Override
        public List<ResourceEntry> loadInBackground() {
            // If either remote call throws, list stays null and agentVersion stays 0, so only the
            // entries built from mPower are produced and a network row, if any, has no switch.
            List<AppPermissionGroupPO> list = null;
            int agentVersion = 0;
            try {
                list = mSc.mSmartOptService.getPermissionList(mPackageName);
                agentVersion = mSc.mSmartOptService.getAgentVersion();
                Log.d(TAG, "loadInBackground agent version: " + agentVersion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            List<ResourceEntry> resources = new ArrayList<ResourceEntry>();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    // Only the camera, location and network groups are taken from the permission
                    // list; every other group is skipped.
                    if (!(list.get(i).mName.equals(Manifest.permission_group.CAMERA)
                    || list.get(i).mName.equals(Manifest.permission_group.LOCATION)
                    || list.get(i).mName.equals(NETWORK))) {
                        continue;
                    }
                    // mPower holds all three of these keys from onCreate; a group is listed only
                    // when its value is above 0.
                    if (mPower.get(list.get(i).mName).compareTo(0d) > 0) {
                        ResourceEntry entry = new ResourceEntry();
                        entry.name = list.get(i).mName;
                        // With an agent version below 2 the network row gets no switch; for
                        // example version 1 hides it while camera and location stay controllable.
                        if (agentVersion < 2 && entry.name.equals(NETWORK)) {
                            entry.canControl = false;
                        } else {
                            entry.canControl = true;
                        }
                        entry.label = list.get(i).mLabel.toString();
                        entry.granted = list.get(i).mGranted;
                        // Worked example: a network value of 3.0 with a total of 12.0 gives 3.0 *
                        // 100 / 12.0 = 25.0.
                        entry.percent = mPower.get(entry.name) * 100
                                / mPower.get(TOTAL);
                        entry.setIcon(
                                loadDrawable(mPm, mPackageName, list.get(i).mIconResId));
                        resources.add(entry);
                    }
                }
            }

            // Second pass adds the categories known only from the extras, with positive values,
            // local labels and icons, and no switch.
            for (String key : mPower.keySet()) {
                // camera and location come only from the permission list
                if (Manifest.permission_group.CAMERA.equals(key)) {
                    continue;
                }
                if (Manifest.permission_group.LOCATION.equals(key)) {
                    continue;
                }
                if (TOTAL.equals(key)) {
                    continue;
                }
                // Network is skipped here when the first pass already added it, so it appears at
                // most once.
                if (NETWORK.equals(key)) {
                    boolean exist = false;
                    for (ResourceEntry entry : resources) {
                        if (entry.name.equals(NETWORK)) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        continue;
                    }
                }
                if (mPower.get(key).compareTo(0d) > 0) {
                    // record these resources
                    ResourceEntry entry = new ResourceEntry();
                    entry.canControl = false;
                    entry.percent = mPower.get(key) * 100
                            / mPower.get(TOTAL);
                    entry.name = key;
                    entry.label = getContext().getString(mLabels.get(key));
                    entry.setIcon(getContext()
                            .getDrawable(mIcons.get(key)));
                    resources.add(entry);
                }
            }
            // Rows end up ordered by descending percent.
            Collections.sort(resources, RESOURCE_ENTRY_COMPARATOR);
            return resources;
        }

        static final Comparator<ResourceEntry> RESOURCE_ENTRY_COMPARATOR
                = new Comparator<ResourceEntry>() {
            @Override
            public int compare(ResourceEntry lhs, ResourceEntry rhs) {
                // Comparing rhs before lhs gives descending order, so 40.0 sorts ahead of 25.0.
                return Double.compare(rhs.percent, lhs.percent);
            }
        };

        /**
         * Loads an icon from the target package's own resources; on a missing package or resource
         * it logs and returns null, leaving that row's image empty.
         */
        static Drawable loadDrawable(PackageManager pm, String pkgName, int resId) {
            try {
                Resources appResources = pm.getResourcesForApplication(pkgName);
                return appResources.getDrawable(resId, null);
            } catch (Resources.NotFoundException |
                    PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Couldn't get resource", e);
            }
            return null;
        }

        @Override
        public void deliverResult(List<ResourceEntry> apps) {
            // Caching the result lets onStartLoading redeliver it; it is only forwarded while the
            // loader is started.
            mResources = apps;
            if (isStarted()) {
                super.deliverResult(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached list is shown at once; a fresh load runs when content changed or nothing is
            // cached yet.
            if (mResources != null) {
                deliverResult(mResources);
            }
            if (takeContentChanged() || mResources == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Stopping the loader and dropping the cache makes the next start perform a full load.
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (mResources != null) {
                mResources = null;
            }
        }
    }

    /**
     * One row: name is the category key passed to setPermission, percent is on a 0 to 100 scale,
     * canControl decides switch visibility and granted is the switch's initial state.
     */
    static class ResourceEntry {
        String name;
        String label;
        Drawable icon;
        double percent;
        boolean canControl;
        boolean granted;

        public void setIcon(Drawable dr) {
            icon = dr;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Child views of one row, stored as the row view's tag so a recycled row skips the lookups.
     */
    private static class ViewHolder {
        TextView mName;
        TextView mPercentage;
        ImageView mIcon;
        Switch mSwitch;
    }

    /**
     * getView inflates its own row layout, so the simple_list_item_2 layout given to the
     * superclass is not used for rows.
     */
    private static class ResourceListAdapter extends ArrayAdapter<ResourceEntry> {
        private final LayoutInflater mInflater;
        private final SmartOptCenter mSc = SmartOptCenter.getSmartOptCenter();

        ResourceListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole content; a null list just empties the adapter.
         */
        public void setData(List<ResourceEntry> data) {
            clear();
            if (data != null) {
                for (ResourceEntry entry : data) {
                    add(entry);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls to findViewById() on each row.
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.resource_item,
                        parent, false);
                holder = new ViewHolder();
                holder.mIcon = convertView.findViewById(R.id.icon);
                holder.mName = convertView.findViewById(R.id.name);
                holder.mPercentage = convertView.findViewById(R.id.percentage);
                holder.mSwitch = convertView.findViewById(R.id.switchButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            final ResourceEntry item = getItem(position);

            if (item != null) {
                holder.mIcon.setImageDrawable(item.icon);
                holder.mName.setText(item.label);
                // The percent is rounded to a whole number and divided by 100 for the percent
                // formatter; for example 25.4 becomes 25, then 0.25, shown as 25 percent in the
                // locale's format.
                holder.mPercentage.setText(NumberFormat.getPercentInstance()
                        .format(Math.round((float) item.percent) / 100.0));
                // A hidden switch is still bound, so its state stays consistent if the view is
                // reused for a controllable row.
                holder.mSwitch.setVisibility(item.canControl ?
                        View.VISIBLE : View.GONE);
                // The previous row's listener is dropped first, so setChecked on a recycled switch
                // does not act on that row's item; the new listener acts on this row's item.
                holder.mSwitch.setOnCheckedChangeListener(null);
                holder.mSwitch.setChecked(item.granted);
                holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            Log.i(TAG, mPackageName + " " + item.name + " " + isChecked);
                            // The return value is only logged and item.granted is not updated, so
                            // the stored state changes only on the next load, such as the one
                            // onResume triggers.
                            int value = mSc.mSmartOptService.setPermission(item.name,
                                    mPackageName, isChecked);
                            Log.i(TAG,"setPermission return value is " + value);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            return convertView;
        }
    }
}

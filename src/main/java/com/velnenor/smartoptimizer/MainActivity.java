/*
 * Binds to an external optimizer agent service and shows its features as tabbed fragment pages,
 * with each tab in a TabHost kept in step with a ViewPager page. onCreate binds first and finishes
 * before any layout if the bind cannot start. The "optimize" and "running" tabs are added at once,
 * but the autostart tab is added only later in onServiceConnected, once the agent reports a high
 * enough version and support. The binder proxy and agent version are stored in the shared
 * SmartOptCenter, which other code reads. onStart shows either a provider-disabled dialog or the
 * policy agreement dialog, and agreement is passed on to every page that implements
 * PackageAccessStateListener.
 */
package com.velnenor.smartoptimizer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnenor.cta.util.IPowerOptimizerInterface;
import com.velnenor.smartoptimizer.view.ControlScrollingViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements RunningFragment.Callback {
    private static final String TAG = "SmartOptMainUI";
    /**
     * Return codes of bindCTAService. Only CTA_BIND_FAILED leaves a registered connection behind,
     * so onCreate unbinds in that case alone; CTA_NO_SERVICE returns before bindService is called.
     */
    private static final int CTA_NO_SERVICE = -1; // -1
    private static final int CTA_BIND_FAILED = 0; // 0
    private static final int CTA_BIND_SUCESS = 1; // 1

    /**
     * Compared with the value from getAgentVersion(): below 3 the activity closes, and 5 or above
     * allows the autostart tab. The value 4 is not compared anywhere in this activity.
     */
    public static final int CTA_AGENT_VERSION_R = 3;
    public static final int CTA_AGENT_VERSION_AUTO_OPTIMIZED_ADDED = 4;
    public static final int CTA_AGENT_VERSION_AUTO_START_SUPPORT = 5;

    private final static String CTA_PACKAGE_NAME = "com.velnenor.cta";
    private final static String CTA_SERVICE_NAME = "com.velnenor.cta.util.PowerOptimizerService";
    private final static String TABLE_TAG_AUTOSTART = "autostart";

    TabHost mTabHost;
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;
    /**
     * Set true only by a successful bindCTAService, and reset by unBindCTAService and a failed
     * rebind, so onDestroy unbinds at most once.
     */
    Boolean mIsBound = false;
    private boolean mIsChecked = false;
    /**
     * True once the user agrees in this activity instance, which stops showAlertMessage from
     * building the dialog again even before the center reports the agreement.
     */
    private boolean mAlert = false;
    private AlertDialog.Builder mBuilder = null;
    private AlertDialog mBuilderDialog = null;
    private AlertDialog mDeclineDialog = null;
    private AlertDialog mPoProviderDisabledDialog = null;

    public SmartOptCenter mSmartOptCenter = null;
    private ProgressDialog mProgressDialog = null;
    private final List<PackageAccessStateListener> mPackageAccessStateListeners = new ArrayList<>();

    ContentChangedReceiver mContentChangedReceiver = null;

    private Handler mHandler = null;
    private Runnable mPoProviderCheckRunnable = null;
    /**
     * Holds the "autostart" tag restored from saved state until onServiceConnected adds that tab
     * and selects it; any other restored tag is applied at once and this is reset to empty.
     */
    private String mSavedTagName = "";

    /**
     * Callbacks run on the main thread. The proxy is written into the center's mSmartOptService
     * field, and onServiceDisconnected clears it so the next onStart rebinds.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected: " + className);
            // Use iBinder to reference the service object.
            if (mSmartOptCenter != null) {
                mSmartOptCenter.mSmartOptService = IPowerOptimizerInterface.Stub
                        .asInterface(service);
                try {
                    // getAgentVersion is a remote call, so it can throw RemoteException. For
                    // example, version 4 passes the check below but adds no autostart tab, and
                    // version 2 shows the toast and closes the activity.
                    int runningCtaVersion = mSmartOptCenter.mSmartOptService.getAgentVersion();
                    mSmartOptCenter.setAgentVersion(runningCtaVersion);
                    if (runningCtaVersion < CTA_AGENT_VERSION_R) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.toast_conn_failed),
                                Toast.LENGTH_SHORT).show();
                        // finish() does not return from this method, but a version below 3 can
                        // never meet the version-5 check that follows, so no tab is added.
                        finish();
                    }
                    // Version 5 or later is needed for the autostart tab, and the center must also
                    // report support. Since addTab appends, the tab lands after "optimize" and
                    // "running" as the third tab, so a reconnect that finds three adds none.
                    if (runningCtaVersion >= CTA_AGENT_VERSION_AUTO_START_SUPPORT &&
                            mSmartOptCenter.isAutoStartSupported() &&
                            mTabsAdapter.getCount() < 3) {
                        mTabsAdapter.addTab(mTabHost.newTabSpec(TABLE_TAG_AUTOSTART).
                                setIndicator(getResources().getString(R.string.autostart_item)),
                                AutoStartFragment.class, null);
                        // Applies the selection that onCreate deferred, because the autostart tab
                        // did not exist when the saved state was read.
                        if (TABLE_TAG_AUTOSTART.equals(mSavedTagName)) {
                            mTabHost.setCurrentTabByTag(mSavedTagName);
                            mSavedTagName = "";
                        }
                    }

                } catch (RemoteException e) {
                    // When the remote call fails, no version is stored and no autostart tab is
                    // added.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected: " + className);
            if (mSmartOptCenter != null) {
                mSmartOptCenter.mSmartOptService = null;
            }
        }

        // Only logs; the service reference in the center is left unchanged.
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "onBindingDied: " + name);
        }

        public void onNullBinding(ComponentName name) {
            Log.d(TAG, "onNullBinding: " + name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The center is fetched before binding because onServiceConnected writes the proxy and
        // version into it.
        mSmartOptCenter = SmartOptCenter.getSmartOptCenter(getApplicationContext());
        // The bind happens before any layout. On failure the activity finishes before views or
        // receivers exist, and onDestroy then finds mIsBound false and no receiver, so it releases
        // nothing twice.
        int ret = bindCTAService();
        if (ret != CTA_BIND_SUCESS) {
            if (ret == CTA_BIND_FAILED) {
                unbindService(mServiceConnection);
            }
            finish();
            return;
        }
        registerAllReceivers();
        setContentView(R.layout.main);

        mTabHost = findViewById(R.id.tabhost);
        mTabHost.setup();

        mViewPager = findViewById(R.id.view_pager);

        // The adapter's constructor sets itself as the pager's adapter and as the tab and page
        // listener, so it has to be created after mTabHost.setup().
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        // Order of addTab fixes positions: "optimize" is page 0 and "running" is page 1, and a
        // later autostart tab becomes page 2.
        mTabsAdapter
            .addTab(
                    mTabHost.newTabSpec("optimize").setIndicator(getResources()
                            .getString(R.string.optimize)),
                    OptimizeFragment.class, null);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec("running").setIndicator(
                        getResources().getString(R.string.running)), RunningFragment.class,
                null);

        mSavedTagName = "";
        // Example: a saved "running" is selected here and the field is cleared, while a saved
        // "autostart" stays in mSavedTagName because that tab is only added after the service
        // connects.
        if (savedInstanceState != null) {
            Log.d(TAG, "saved tag:" + savedInstanceState.getString("tab"));
            mSavedTagName = savedInstanceState.getString("tab");
            if (!TABLE_TAG_AUTOSTART.equals(mSavedTagName)) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
                mSavedTagName = "";
            }
        }

        final View decorView = getWindow().getDecorView();
        // Sets the light status bar flag on its own, replacing any other system UI visibility
        // flags on the decor view.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only if the provider-disabled dialog was shown before, for instance after the user
        // went to settings. The check runs 2000 ms later and dismisses the dialog only if the
        // provider now exists and is enabled. It reads the field when it runs, so it targets
        // whichever dialog onStart created last.
        if (mPoProviderDisabledDialog != null) {
            mHandler = new Handler(MainActivity.this.getMainLooper());
            mPoProviderCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean isGrant = SmartOptCenter.getSmartOptCenter().isPoProviderEnable();
                    boolean isPoProviderExist =
                            SmartOptCenter.getSmartOptCenter().isPoProviderExist();
                    if (mPoProviderDisabledDialog != null && isPoProviderExist && isGrant
                            && mPoProviderDisabledDialog.isShowing()) {
                        mPoProviderDisabledDialog.dismiss();
                    }
                }
            };
            mHandler.postDelayed(mPoProviderCheckRunnable, 2000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dismisses the earlier dialog so repeated starts do not stack them; a new one is created
        // below if the provider is still disabled.
        if (mPoProviderDisabledDialog != null) {
            mPoProviderDisabledDialog.dismiss();
        }

        boolean isGrant = SmartOptCenter.getSmartOptCenter().isPoProviderEnable();
        // An installed but disabled provider gets the disabled dialog. An enabled or absent
        // provider leads to the agreement dialog, which shows only if agreement is still missing.
        if (SmartOptCenter.getSmartOptCenter().isPoProviderExist() && !isGrant) {
            showPoProviderDisabledMessage();
        } else {
            showAlertMessage();
        }

        // The reference is null after onServiceDisconnected. A refused rebind closes the activity,
        // since the pages need the service.
        if (mSmartOptCenter.mSmartOptService == null) {
            Boolean ret = reBindCTAService();
            if (!ret) {
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing does not set mAlert, so the agreement dialog is shown again on the next
        // onStart unless the user agreed.
        if (mBuilderDialog != null) {
            Log.e(TAG, "mBuilderDialog dismiss");
            mBuilderDialog.dismiss();
        }
        // Cancels the pending provider check so it does not run while the activity is stopped.
        if (mPoProviderCheckRunnable != null) {
            mHandler.removeCallbacks(mPoProviderCheckRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBindCTAService();
        unRegisterAllReceivers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same "tab" key in onCreate.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    /**
     * Called by RunningFragment through its Callback. In action mode the tab strip is hidden and
     * swiping is turned off. The cast requires the view_pager layout element to be a
     * ControlScrollingViewPager.
     */
    @Override
    public void onActonModeChange(boolean isActionMode) {

        if (isActionMode) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
            ((ControlScrollingViewPager) mViewPager).setNoScroll(true);
        } else {
            mTabHost.getTabWidget().setVisibility(View.VISIBLE);
            ((ControlScrollingViewPager) mViewPager).setNoScroll(false);
        }
    }

    /**
     * This is a helper class that implements the management of tabs and all
     * details of connecting a ViewPager with associated TabHost. Each tab gets
     * an empty dummy view as its content, while the pages themselves live in
     * the ViewPager. It listens to changes in tabs, and takes care of
     * switching to the correct page in the ViewPager whenever the selected tab
     * changes.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Index in this list matches both the TabHost tab index and the pager position, because
         * addTab appends to both in the same call.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();

        /**
         * Fragment class and arguments used to create the page when the pager asks for it.
         */
        static final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle args) {
                this.clss = _class;
                this.args = args;
            }
        }

        /**
         * Gives each tab a zero-size placeholder view, because the real content lives in the
         * ViewPager.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());

            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

        /**
         * Appends the tab and its page info together, then notifyDataSetChanged makes the pager
         * pick up the new count from getCount().
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Creates the fragment by class name with the stored arguments; a null args bundle
            // passes no arguments.
            Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            // The listener list belongs to this activity, so its pages go with it. Each getItem
            // call appends the new fragment instance, and all of them receive agree().
            if (fragment instanceof PackageAccessStateListener) {
                ((MainActivity) mContext).mPackageAccessStateListeners.add(
                        (PackageAccessStateListener) fragment);
            }
            return fragment;
        }

        @Override
        public void onTabChanged(String tabId) {
            // Tab selection drives the pager: the selected tab index is used as the page position.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Focus is blocked on the tab strip while the tab changes, so a swipe does not move
            // input focus to a tab, and the old setting is restored afterwards. setCurrentTab then
            // calls onTabChanged, which asks the pager for the page it is already showing.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Returns CTA_NO_SERVICE if the agent package is not installed, CTA_BIND_FAILED if bindService
     * refuses, and otherwise CTA_BIND_SUCESS with mIsBound set. The proxy arrives later in
     * onServiceConnected.
     */
    public int bindCTAService() {
        Intent CTAIntent = new Intent();
        CTAIntent.setClassName(CTA_PACKAGE_NAME, CTA_SERVICE_NAME);
        try {
            // Flags 0 make this a plain existence check; NameNotFoundException means the package
            // is not installed.
            getPackageManager().getApplicationInfo(CTA_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d(TAG, e1.getMessage());
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_no_cta_service), Toast.LENGTH_SHORT)
                    .show();
            return CTA_NO_SERVICE;
        }
        // BIND_AUTO_CREATE starts the service if needed. A true result only means the request was
        // accepted, not that the service is connected yet.
        final boolean result = bindService(CTAIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindCTAService result: " + result);
        if (!result) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_conn_failed), Toast.LENGTH_SHORT)
                    .show();
            return CTA_BIND_FAILED;
        }
        mIsBound = true;
        return CTA_BIND_SUCESS;
    }

    public void unBindCTAService() {
        Log.d(TAG, "unBindCTAService: ");
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    /**
     * Unlike bindCTAService, this does not check that the package is installed first; it returns
     * the raw bindService result.
     */
    public Boolean reBindCTAService() {
        Intent CTAIntent = new Intent();
        CTAIntent.setClassName(CTA_PACKAGE_NAME, CTA_SERVICE_NAME);

        Boolean result = bindService(CTAIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "reBindCTAService result: " + result);
        // A failed rebind still registered the connection, so it is released here, and onDestroy
        // does not unbind it again. The caller finishes the activity when false is returned.
        if (!result) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
        return result;
    }

    /**
     * The dialog cannot be cancelled, so its one button is the only way out: it opens the provider
     * package's app details settings and finishes this activity. The delayed check in onRestart
     * may dismiss it after the user returns.
     */
    private void showPoProviderDisabledMessage() {
        String message = getResources().getString(R.string.po_provider_disabled);
        mPoProviderDisabledDialog =
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent();
                                        // NEW_TASK starts the settings screen in its own task,
                                        // since this activity finishes right after.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(
                                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",
                                                "jp.co.sony.mc.poprovider", null));

                                        MainActivity.this.startActivity(intent);
                                        MainActivity.this.finish();
                                    }
                                })
                        .setCancelable(false).create();
        mPoProviderDisabledDialog.show();
    }

    /**
     * Shows nothing if the user agreed in this instance or the center already records agreement.
     * Agree stores the choice in the center and notifies every registered page. Refuse shows a
     * decline reminder only when the provider is enabled and auto-optimize is on; otherwise it
     * closes the activity.
     */
    public void showAlertMessage() {
        // Build the alert message
        if (!mAlert && !mSmartOptCenter.isPolicyAgreed()) {
            View checkBoxView = View.inflate(this, R.layout.checkbox, null);

            TextView checkBox = checkBoxView.findViewById(R.id.message_text);
            checkBox.setText(getString(R.string.system_msg));

            mBuilder = new AlertDialog.Builder(MainActivity.this);
            mBuilder.setTitle(R.string.dialog_title)
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.agree,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mAlert = true;
                                    mSmartOptCenter.setPolicyAgree(true);
                                    dialog.dismiss();
                                    for (PackageAccessStateListener l : mPackageAccessStateListeners) {
                                        l.agree();
                                    }
                                }

                            })
                    .setNegativeButton(R.string.refuse,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    boolean isGrant = SmartOptCenter.getSmartOptCenter().isPoProviderEnable();
                                    if (isGrant) {
                                        boolean isAutoOptEnable = SmartOptCenter.getSmartOptCenter().getAutoOptimizeStatus();
                                        if (isAutoOptEnable) {
                                            showDeclineMessage();

                                        } else {
                                            Log.e(TAG, "mBuilder.getContext()="
                                                    + ((ContextWrapper) mBuilder.getContext())
                                                    .getBaseContext());
                                            MainActivity.this.finish();
                                        }
                                    } else {
                                        Log.e(TAG, "mBuilder.getContext()="
                                                + ((ContextWrapper) mBuilder.getContext())
                                                .getBaseContext());
                                        MainActivity.this.finish();
                                    }
                                }
                            });
            // The shown dialog is kept so onStop can dismiss it.
            mBuilderDialog = mBuilder.show();
        }
    }

    /**
     * Built once and reused on later refusals. "Go back" calls showAlertMessage, which builds a
     * new agreement dialog because mAlert is still false. "Still disagree" broadcasts the
     * remove-all-state action and closes the activity.
     */
    public void showDeclineMessage() {
        if (mDeclineDialog == null) {
            mDeclineDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.decline_reminder_for_auto_optimize)
                    .setCancelable(false)
                    .setPositiveButton(R.string.go_back,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    showAlertMessage();
                                }
                            })
                    .setNegativeButton(R.string.still_disagree,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            "com.velnenor.smartoptimizer.REMOVE_ALL_STATE");
                                    // The explicit component sends the broadcast only to this
                                    // app's SmartOptUpdateReceiver class.
                                    intent.setComponent(new ComponentName(
                                            getPackageName(),
                                            getPackageName()
                                                    + ".SmartOptUpdateReceiver"));
                                    sendBroadcast(intent);
                                    MainActivity.this.finish();
                                }
                            }).create();
        }
        mDeclineDialog.show();
    }

    /**
     * A package being added or removed marks the center for reload. PACKAGE_CHANGED is also
     * registered, but this method ignores it.
     */
    private class ContentChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                    || action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Log.e(TAG, "received action:" + action);
                mSmartOptCenter.setmIsNeedReload(true);

            }
        }
    }

    private void registerAllReceivers() {
        // The null check prevents a second registration, and unRegisterAllReceivers clears the
        // field so the pair stays balanced.
        if (mContentChangedReceiver == null) {
            mContentChangedReceiver = new ContentChangedReceiver();

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addDataScheme("package");
            // The exported flag lets the system's package broadcasts reach this receiver; the
            // "package" scheme is needed because these intents carry a package URI.
            registerReceiver(mContentChangedReceiver, packageFilter, Context.RECEIVER_EXPORTED);
        }
    }

    private void unRegisterAllReceivers() {
        if (mContentChangedReceiver != null) {
            unregisterReceiver(mContentChangedReceiver);
            mContentChangedReceiver = null;
        }
    }
}

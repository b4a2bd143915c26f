/*
 * Host setup under Robolectric, used by the start and the tests: installs the agent package and
 * hands the agent stand-in's binder to Robolectric for the agent's component, installs the PO
 * provider stand-in, and installs user apps with labels.
 */
package com.velnenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.smartoptimizer.MainActivity;
import com.velnenor.smartoptimizer.db.Profile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

public final class Host {
    public static final String AGENT_PACKAGE = "com.velnenor.cta";
    public static final String AGENT_SERVICE = "com.velnenor.cta.util.PowerOptimizerService";
    public static final String PO_PROVIDER_PACKAGE = Profile.PO_PROVIDER_PACKAGE_NAME;

    private Host() {
    }

    /** Installs the agent package and lets bindService reach the stand-in. */
    public static PowerOptimizerService.Agent installAgent() {
        install(AGENT_PACKAGE, "Agent", 1000, ApplicationInfo.FLAG_SYSTEM);
        ComponentName component = new ComponentName(AGENT_PACKAGE, AGENT_SERVICE);
        PowerOptimizerService.Agent agent = (PowerOptimizerService.Agent) Robolectric
                .setupService(PowerOptimizerService.class)
                .onBind(new Intent().setComponent(component));
        shadowOf(application()).setComponentNameAndServiceForBindService(component, agent);
        return agent;
    }

    /** Installs the PO provider package with its provider in the given state. */
    public static PoProvider installPoProvider(boolean enabled) {
        ProviderInfo info = new ProviderInfo();
        info.authority = PO_PROVIDER_PACKAGE + ".OptimizerProvider";
        info.packageName = PO_PROVIDER_PACKAGE;
        info.name = PoProvider.class.getName();
        info.enabled = enabled;
        PackageInfo pkg = packageInfo(PO_PROVIDER_PACKAGE, "PO provider", 1001,
                ApplicationInfo.FLAG_SYSTEM);
        info.applicationInfo = pkg.applicationInfo;
        pkg.providers = new ProviderInfo[] {info};
        shadowOf(application().getPackageManager()).installPackage(pkg);
        return Robolectric.buildContentProvider(PoProvider.class).create(info).get();
    }

    /** Installs an app with a label; flags 0 makes it a user app. */
    public static ApplicationInfo install(String packageName, String label, int uid, int flags) {
        PackageInfo pkg = packageInfo(packageName, label, uid, flags);
        shadowOf(application().getPackageManager()).installPackage(pkg);
        return pkg.applicationInfo;
    }

    private static PackageInfo packageInfo(String packageName, String label, int uid, int flags) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        pkg.applicationInfo.uid = uid;
        pkg.applicationInfo.flags = flags;
        return pkg;
    }

    /**
     * Starts MainActivity through its launcher intent as Android does. onCreate binds the agent and
     * onStart binds again while the connection is still posted; Android then connects that
     * ServiceConnection once, but Robolectric connects it once per bindService. So the connection
     * is delivered before onStart.
     */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = application().getPackageManager()
                .getLaunchIntentForPackage(application().getPackageName());
        ActivityController<MainActivity> controller = Robolectric
                .buildActivity(MainActivity.class, launcher).create();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The page the pager shows: the one its adapter made the primary item. */
    public static Fragment currentPage(MainActivity activity) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    public static Application application() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not met within 10 s");
    }
}

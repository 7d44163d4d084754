/*
 * Sets up under Robolectric what the device would otherwise provide: content providers created at
 * process start, the store's billing service and a local time zone service. start must run before
 * code that queries providers or binds billing. The static fields expose the store binder and the
 * time zone service to the tests. waitFor drives the main looper so that work posted from other
 * threads can finish.
 */
package com.telrazo.timemachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.android.vending.billing.StoreStandInService;
import com.telrazo.timemachine.stub.TimeZoneServiceStandIn;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The host's part that Android does outside the app, for the start example and the tests.
 */
public class Host {
    /**
     * The binder that BillingHelper receives when it binds.
     */
    public static StoreStandInService.StoreBinder store;
    public static TimeZoneServiceStandIn timeZoneService;

    /**
     * Creates the manifest's providers by initOrder, as Android does when the process starts (Robolectric
     * creates them only when first asked), registers the billing store stand-in as the store's billing
     * service.
     */
    public static void start(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Higher initOrder first, as Android starts them.
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            // Acquiring a client creates the provider; closing releases only the client, and the
            // provider stays.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }

        store = new StoreStandInService.StoreBinder();
        // Must match the action and package that BillingHelper binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreStandInService.class.getName()), store);
    }

    /** Starts the time zone service stand-in and points the app's address setting at it. */
    public static void startTimeZoneService(Application app) throws Exception {
        timeZoneService = new TimeZoneServiceStandIn();
        // commit writes synchronously, so the setting is in place before an activity reads it.
        app.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE).edit()
                .putString("timezone_service_url", timeZoneService.start()).commit();
    }

    /** Runs the main looper until the condition holds, giving background threads (loaders, inserts) time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 rounds of 25 ms, about 5 seconds, without failing; the caller must
        // check the condition again if it matters.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            // Runs tasks posted to the main looper, such as BillingHelper's results and loader
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

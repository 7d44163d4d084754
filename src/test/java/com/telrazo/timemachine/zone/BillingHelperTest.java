/*
 * Robolectric tests that build MainActivity, wait until its inventory query has written flags into
 * the timeMachinePrefs preferences, then check those flags or the latest toast. Each test starts
 * Host first, and awaitInventory returns only once checked_sku reads true, so a test that needs a
 * second query must clear that flag before triggering it. The expected answers match StoreBinder:
 * nothing owned unless a test adds an item, and every purchase declined with response 1.
 */
package com.telrazo.timemachine.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;

import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Billing in the lite app, run by MainActivity against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    @Before
    public void startHost() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setupQueriesInventoryThroughStore() throws Exception {
        // setup() drives create, start, postCreate, resume and visible, so any query started in
        // onCreate or onResume has begun before the wait.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences preferences = awaitInventory(activity);

        // checked_sku set means the listener finished; the item flags are read with a default of
        // true, so false proves the listener wrote them as not owned rather than leaving them
        // unset.
        assertTrue(preferences.getBoolean("checked_sku", false));
        assertFalse(preferences.getBoolean("sku_no_ads", true));
        assertFalse(preferences.getBoolean("sku_calendar", true));
    }

    @Test
    public void declinedPurchaseShowsFailureToast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The purchase is tried only after the inventory query has stored its flags, so the two do
        // not overlap.
        awaitInventory(activity);
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // The expected text is error_purchasing followed by the message for response 1, the code
        // StoreBinder.getBuyIntent always returns.
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_no_ads));

        assertEquals(activity.getString(R.string.error_purchasing) + "Unable to buy item (response 1)",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedItemWithoutValidSignatureIsNotOwned() throws Exception {
        // The store lists this item as owned, but its signature does not verify, so the app must
        // still treat it as not owned.
        Host.store.addOwned("sku_no_ads", "{\"productId\":\"sku_no_ads\"}", "c2lnbmF0dXJl");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences preferences = awaitInventory(activity);

        assertTrue(preferences.getBoolean("checked_sku", false));
        // The default of true means false here was written by the listener, not merely left unset.
        assertFalse(preferences.getBoolean("sku_no_ads", true));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        // created only, so no query from onResume is still on its way when the flag is cleared
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        SharedPreferences preferences = awaitInventory(activity);
        // Clearing the flag makes the next awaitInventory wait for a fresh query instead of
        // returning at once; commit writes it before the broadcast goes out.
        preferences.edit().remove("checked_sku").commit();

        // The activity must answer this action by querying again, which sets checked_sku anew.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        awaitInventory(activity);

        assertTrue(preferences.getBoolean("checked_sku", false));
    }

    /** Waits for the inventory listener to store its flags (the query runs on a worker thread). */
    private SharedPreferences awaitInventory(Context context) throws Exception {
        final SharedPreferences preferences = context.getSharedPreferences("timeMachinePrefs", Context.MODE_PRIVATE);
        // The condition is handed to Host.waitFor; the helper returns once checked_sku reads true.
        Host.waitFor(() -> preferences.getBoolean("checked_sku", false));
        return preferences;
    }
}

/*
 * Launches the app under Robolectric the way a home screen would and prints what its main list
 * shows. It first runs Host's setup, then finds the launcher activity through the package manager
 * rather than by class name. It waits until the zone list has rows, prints one line per visible
 * row and stops the time zone service.
 */
package com.telrazo.timemachine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): does the host's part under Robolectric, starts the launcher activity
 * as a launcher does, and prints the main screen's zone rows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        Host.startTimeZoneService(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match, which is the manifest's launcher activity, whatever its class.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        // setup runs create, start, resume and makes the activity visible, so the views exist.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.locations);
        // the zones load on the loader's own thread
        Host.waitFor(() -> list.getChildCount() > 0);

        System.out.println(activity.getTitle() + " (" + info.name + ")");
        // With no rows after waitFor's limit, only the title line appears.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.location) + " | " + text(row, R.id.time) + " | " + text(row, R.id.date));
        }
        // Stops the server started by startTimeZoneService.
        Host.timeZoneService.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Exercises the main screen's zone list under Robolectric, starting from three seeded rows in this
 * order: New York, Sydney, GMT. Setup waits until the list shows those rows and no loader pass is
 * running, so that edits made by a test are not overwritten by a stale reload. The tests act
 * through the row tap dialog, the row popup menu, direct inserts into the provider and the
 * ItemTouchHelper callback. They then read the provider back with zones(), whose output also
 * reveals any gap or repeat in the position column.
 */
package com.telrazo.timemachine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telrazo.timemachine.Host;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.ZonesDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Editing, reordering and deleting the main screen's zones.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneEditingTest {
    private Application app;
    private MainActivity activity;
    /**
     * The main screen's zone list. All row lookups go through its view holders, so a row that is
     * not laid out reads as null.
     */
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.locations);
        // Three children means the first load has been delivered to the list.
        Host.waitFor(() -> list.getChildCount() == 3);
        // wait until no load (the first one, or the clock ticker's) is still in flight to meet the edits
        final AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) activity.getSupportLoaderManager().getLoader(1);
        // The support AsyncTaskLoader keeps its running and cancelling tasks in private fields, so
        // reflection is the only way to see whether a load is in flight.
        final Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        final Field cancelling = AsyncTaskLoader.class.getDeclaredField("mCancellingTask");
        task.setAccessible(true);
        cancelling.setAccessible(true);
        // Both fields being null means no load started by the first query or by the clock ticker
        // can still arrive.
        Host.waitFor(() -> task.get(loader) == null && cancelling.get(loader) == null);
    }

    /** Tapping a row shows zone id, name, offset, flag and map; OK renames the zone. */
    @Test
    public void tapRowEditsLocation() throws Exception {
        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("America/New_York", text(dialog, R.id.timezone));
        assertEquals(java.util.TimeZone.getTimeZone("America/New_York").getDisplayName(), text(dialog, R.id.display));
        // The offset is either -04:00 or -05:00, depending on whether daylight saving applies on
        // the day the test runs.
        assertTrue(text(dialog, R.id.offset).matches("UTC-0[45]:00"));
        assertNotNull(((AppCompatImageView) dialog.findViewById(R.id.country_pic)).getDrawable());
        LatLng[] target = new LatLng[1];
        ((MapView) dialog.findViewById(R.id.mapView)).getMapAsync(map -> target[0] = map.getCameraPosition().target);
        assertEquals(40.714167, target[0].latitude, 1e-6);
        assertEquals(-74.006389, target[0].longitude, 1e-6);

        EditText location = (EditText) dialog.findViewById(R.id.location);
        assertEquals("New York", location.getText().toString());
        location.setText("Big Apple");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Big Apple".equals(rowText(0)));
        // Renaming leaves the order and the positions unchanged.
        assertEquals(Arrays.asList("Big Apple", "Sydney", "GMT"), zones());
        assertEquals("Big Apple", rowText(0));
    }

    /** The row menu offers edit, move up/down within the list and delete; positions stay contiguous. */
    @Test
    public void rowMenuEditsMovesAndDeletes() throws Exception {
        // The first row offers no move up and the last row offers no move down.
        assertEquals(Arrays.asList(R.id.edit_location, R.id.move_down, R.id.item_delete), menuIds(openMenu(0)));
        assertEquals(Arrays.asList(R.id.edit_location, R.id.move_up, R.id.item_delete), menuIds(openMenu(2)));

        click(openMenu(2), R.id.edit_location);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GMT", text(dialog, R.id.timezone));
        // The dialog is dismissed without saving, so the edit leaves the data unchanged.
        dialog.dismiss();

        click(openMenu(0), R.id.move_down);
        Host.waitFor(() -> "Sydney".equals(rowText(0)));
        // Moving row 0 down swaps it with row 1, and the positions stay 0 to 2 with no gap.
        assertEquals(Arrays.asList("Sydney", "New York", "GMT"), zones());

        click(openMenu(2), R.id.move_up);
        Host.waitFor(() -> "GMT".equals(rowText(1)));
        assertEquals(Arrays.asList("Sydney", "GMT", "New York"), zones());

        click(openMenu(1), R.id.item_delete);
        // The wait also needs two children, so that the deleted row has left the view before rows
        // are read.
        Host.waitFor(() -> list.getChildCount() == 2 && "New York".equals(rowText(1)));
        assertEquals(Arrays.asList("Sydney", "New York"), zones());
    }

    /** After a zone already in the list is added again, positions stay 0..n-1 and a row menu move swaps two rows. */
    @Test
    public void moveAfterZoneAddedAgain() throws Exception {
        ContentValues values = new ContentValues();
        values.put("location", "Paris");
        values.put("country", "France");
        values.put("timezone", "Europe/Paris");
        values.put("hash", "ParisFrance");
        app.getContentResolver().insert(ZonesDataProvider.zonesUri, values);
        // The same values are inserted twice, including the hash.
        app.getContentResolver().insert(ZonesDataProvider.zonesUri, values);
        Host.waitFor(() -> list.getChildCount() == 4);
        // After two inserts the list holds only four rows, with Paris first and every position
        // matching its index.
        assertEquals(Arrays.asList("Paris", "New York", "Sydney", "GMT"), zones());

        // Checks that a move still swaps only neighbours when the positions have just been shifted
        // by the insert.
        click(openMenu(1), R.id.move_down);
        Host.waitFor(() -> "Sydney".equals(rowText(1)));
        assertEquals(Arrays.asList("Paris", "Sydney", "New York", "GMT"), zones());
    }

    /** A drag step swaps two rows and a swipe deletes one, as ItemTouchHelper calls the callback. */
    @Test
    public void dragReordersAndSwipeDeletes() throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The callback is private inside ItemTouchHelper, so it is read by reflection and called
        // directly instead of simulating touches.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);

        assertTrue(callback.onMove(list, holder(0), holder(1)));
        // onMove returns true once the swap is accepted. The idle lets the provider write and the
        // reload finish before the reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sydney", "New York", "GMT"), zones());
        assertEquals("Sydney", rowText(0));

        callback.onSwiped(holder(1), ItemTouchHelper.LEFT);
        // The adapter drops the swiped row at once, before the provider delete is reflected in the
        // list.
        assertEquals(2, list.getAdapter().getItemCount());
        Host.waitFor(() -> zones().size() == 2 && list.getChildCount() == 2);
        assertEquals(Arrays.asList("Sydney", "GMT"), zones());
        assertEquals("GMT", rowText(1));
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Returns null for a position with no bound view holder.
        return list.findViewHolderForAdapterPosition(position);
    }

    private ListView openMenu(int position) throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Counting windows before the click lets the wait spot the popup's new window.
        int before = windows.getViews().size();
        holder(position).itemView.findViewById(R.id.popup).performClick();
        Host.waitFor(() -> windows.getViews().size() > before);
        // The newest window is taken to be the popup, and its menu is the first ListView found
        // inside it.
        return findList(windows.getViews().get(windows.getViews().size() - 1));
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null if the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Integer> menuIds(ListView menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each adapter item of the popup list is cast to MenuItem to read its id.
            ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private static void click(ListView menu, int id) {
        // The id is turned into its index in the visible menu, which gives -1 if the item is not
        // shown.
        menu.performItemClick(null, menuIds(menu).indexOf(id), id);
    }

    private String rowText(int position) {
        RecyclerView.ViewHolder holder = holder(position);
        // Returns null when the row is not laid out, so a waitFor that compares it keeps polling
        // instead of throwing.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.location)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> zones() {
        List<String> locations = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(ZonesDataProvider.zonesUri,
                new String[] {"location", "position"}, null, null, "position");
        while (cursor.moveToNext()) {
            int position = cursor.getInt(1);
            // A row whose position differs from its index gets "@" plus its position. For example,
            // positions 0, 1 and 3 give "GMT@3" for the third row, so the list assertions also
            // check that positions are contiguous.
            locations.add(cursor.getString(0) + (position == locations.size() ? "" : "@" + position));
        }
        cursor.close();
        return locations;
    }
}

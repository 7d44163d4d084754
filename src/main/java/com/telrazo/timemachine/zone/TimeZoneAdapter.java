/*
 * Feeds a RecyclerView of saved zones from a provider cursor, showing each row's location, its
 * time, a second line chosen by a stored display mode, and a country flag loaded off the main
 * thread. swapCursor installs a cursor and copies its row ids into itemIds, which drag moves and
 * swipes then edit in place while the provider is updated through a local ContentProviderClient or
 * a background delete. Taps and the row popup menu send edits to the LocationCallback, and moves
 * and deletes log analytics events. Flag lookups share one cache of resource ids keyed by
 * normalised lowercase code.
 */
package com.telrazo.timemachine.zone;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrazo.timemachine.R;
import com.telrazo.timemachine.provider.ZonesDataProvider;
import com.telrazo.timemachine.ui.LocationCallback;
import com.telrazo.timemachine.ui.TimeZoneSource;
import com.telrazo.timemachine.ui.widget.ItemActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Through ItemActionListener, onItemMove and onItemSwipe receive drag and swipe gestures and keep
 * itemIds, the view and the provider in step.
 */
public class TimeZoneAdapter extends RecyclerView.Adapter implements ItemActionListener{
    private Context context;

    private LocationCallback callback;
    private Cursor cursor;
    private TimeZoneSource formatter;

    /**
     * Parallel to the cursor rows. getItemId and getItemCount read it, onItemMove reorders it and
     * onItemSwipe removes from it in place, so the two can differ until the next swapCursor.
     */
    private final List<Long> itemIds = new ArrayList<>();

    /**
     * Maps a normalised lowercase code to its drawable resource id, also caching 0 when
     * getIdentifier finds nothing; it is concurrent because flag tasks run on the thread pool and
     * may write to it at the same time.
     */
    private ConcurrentHashMap<String,Integer> flagCache;
    private String packageName = "";

    private SharedPreferences prefs;

    /**
     * Ranges over 0 to 3 and selects what bindZone puts in dateView; restored from prefs here and
     * advanced by cycleDisplayType.
     */
    private int displayType = 0;
    /**
     * Read only in display mode 0: when true the date line shows day and offset against the
     * device's default zone instead of formatter.formatDate.
     */
    public boolean useLocalTime = false;

    /**
     * Dereferenced without a null check by the menu, drag and swipe handlers, so those paths need
     * a non-null instance.
     */
    private FirebaseAnalytics analytics = null;

    // Constructor
    public TimeZoneAdapter(Context context,LocationCallback callback,FirebaseAnalytics analytics,TimeZoneSource formatter) {
        this.context=context;
        this.callback = callback;
        this.analytics = analytics;
        this.formatter = formatter;
        this.packageName = context.getApplicationInfo().packageName;

        // The same file and "displayType" key are written back by cycleDisplayType, so the chosen
        // mode survives a new adapter.
        this.prefs = context.getSharedPreferences("timeMachinePrefs",Context.MODE_PRIVATE);
        this.displayType = prefs.getInt("displayType", 0);

        this.flagCache = new ConcurrentHashMap<>();
    }

    /**
     * Resolves a flag drawable from {country, code} in the background and applies it on the main
     * thread; the image view is held weakly so a pending task does not keep a discarded view
     * alive.
     */
    class FlagLoadTask extends AsyncTask {
        private String countryCode = null;
        private final WeakReference<AppCompatImageView> viewRef;
        public FlagLoadTask(AppCompatImageView imageView) {
            viewRef = new WeakReference<>(imageView);
        }

        /**
         * Lowercases the code and remaps some codes to another drawable name: "do" becomes "du",
         * "bq" with any country and "bqb", "bqe", "bqs" become "nl", and "wf" becomes "fr".
         * Example: "WF" becomes "wf", then "fr".
         */
        protected VectorDrawableCompat loadFlag(String... params){
            if(!isCancelled()) {
                String country = params[0];
                String code = params[1];
                // Stores the code as given, before lowercasing and remapping, because bindZone
                // compares the flag view's tag with the raw code from the cursor.
                countryCode = params[1];

                VectorDrawableCompat drawable = null;
                int flagId = 0;

                // A null or empty code leaves drawable null, so showFlag clears the image and its
                // tag.
                if (!TextUtils.isEmpty(code)) {
                    code = code.toLowerCase();

                    if (code.equals("do")) {
                        code = "du";
                    } else if (code.equals("bq")) {
                        if (country.equals("Saint Eustatius")) {
                            code = "nl";
                        } else if (country.equals("Saba")) {
                            code = "nl";
                        } else {
                            code = "nl";
                        }
                    } else if (code.equals("bqb") || code.equals("bqe") || code.equals("bqs")) {
                        code = "nl";
                    } else if (code.equals("wf")) {
                        code = "fr";
                    }

                    try {
                        // A cached 0 is reused as well; two tasks missing on the same code at once
                        // both store the same id.
                        if(flagCache.containsKey(code)){
                            flagId = flagCache.get(code);
                        }else{
                            flagId = context.getResources().getIdentifier(code, "drawable", packageName);
                            flagCache.put(code,flagId);
                        }

                        // A lookup that throws Resources.NotFoundException is caught below,
                        // leaving drawable null.
                        drawable = VectorDrawableCompat.create(context.getResources(), flagId, null);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }


                }

                return drawable;
            }
            return null;
        }

        /**
         * On success sets the image and tags the view with the code; otherwise, including after
         * cancellation, clears both so the tag never names a flag that is not shown.
         */
        protected void showFlag(VectorDrawableCompat drawable){
            if(isCancelled()) drawable = null;

            if(viewRef != null) {
                AppCompatImageView imageView = viewRef.get();

                if (imageView != null) {
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                        imageView.setTag(R.id.tag_0,countryCode);
                    } else {
                        imageView.setImageDrawable(null);
                        imageView.setTag(R.id.tag_0, null);
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask hands params over as Object[]; the cast holds because bindZone
            // passes a String[] as the varargs array itself.
            return loadFlag((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showFlag((VectorDrawableCompat)o);
        }
    }

    // Provide a reference to the views for each data item
    class ZoneViewHolder extends RecyclerView.ViewHolder {
        /**
         * The last flag task started for this holder, kept so a rebind can cancel it.
         */
        FlagLoadTask loader = null;
        public AppCompatImageView flagView;
        TextView timeView;
        TextView dateView;
        TextView locationView;
        ImageView popupButton;

        public ZoneViewHolder(View v) {
            super(v);

            flagView = (AppCompatImageView) v.findViewById(R.id.country_pic);
            timeView = (TextView) v.findViewById(R.id.time);
            dateView = (TextView) v.findViewById(R.id.date);
            locationView = (TextView) v.findViewById(R.id.location);
            popupButton = (ImageView) v.findViewById(R.id.popup);
        }
    }

    /**
     * Uses the real clock, not formatter's current time, for the offset in milliseconds that
     * formatUtcOffset renders.
     */
    private String formatCurrentOffset(String timezone){

        return TimeZoneFormatter.formatUtcOffset(TimeZoneFormatter.getTimeZone(context, timezone).getOffset(System.currentTimeMillis()));
    }

    /**
     * Picks the daylight or standard long name by whether the given instant falls in daylight time
     * in that zone.
     */
    private String getZoneDisplayName(String timezone, Date time){
        TimeZone zone = TimeZoneFormatter.getTimeZone(context, timezone);

        return zone.getDisplayName(zone.inDaylightTime(time), TimeZone.LONG);
    }

    /**
     * position comes from indexOfId at click time, while itemCount is the cursor count captured
     * when the row was bound.
     */
    private void showPopupMenu(final long id, View v, final int position, final String country, final String code, final String timezone, final String location, final double lat, final double lon, final int itemCount){

        PopupMenu popup = new PopupMenu(context, v);

        // Inflate the menu from xml
        popup.getMenuInflater().inflate(R.menu.list_popup, popup.getMenu());

        // Setup menu item selection
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.edit_location:
                            openZoneEditor(id,country, code, timezone, location, lat, lon);
                            analytics.logEvent("edit_item",null);
                            break;

                        case R.id.move_up:
                            // Menu moves pass notifyChange=true, while drag steps in onItemMove pass
                            // false.
                            moveItemInProvider(getItemId(position), position, getItemId(position - 1), position - 1, true);
                            analytics.logEvent("move_item_up",null);
                            break;

                        case R.id.move_down:
                            // getItemId returns -1 past the end of itemIds, which is why the move
                            // down entry is removed for the last row below.
                            moveItemInProvider(getItemId(position), position, getItemId(position + 1), position + 1, true);
                            analytics.logEvent("item_move_down",null);
                            break;

                        case R.id.item_delete:
                            deleteItem(id);
                            analytics.logEvent("delete_item",null);
                            break;
                    }
                }catch(NumberFormatException ex){
                    ex.printStackTrace();
                }
                return true;
            }
        });

        // The first row gets no move up and the last row no move down; with itemCount 3 and
        // position 2, 2 + 1 equals 3, so move down is removed.
        if(position == 0) popup.getMenu().removeItem(R.id.move_up);
        if(itemCount == position + 1) popup.getMenu().removeItem(R.id.move_down);

        popup.show();//showing popup menu
    }

    private void openZoneEditor(final long id,String country, String code, String timezone, String location, double lat, double lon) {
        callback.onLocationSelected(id,country, code, timezone, location, lat, lon);
    }

    /**
     * Reads column 0 of each row as the id; leaving the cursor moved is harmless because bindZone
     * repositions it with moveToPosition.
     */
    private void loadItemIds() {
        // Ids are cleared for every cursor, so an empty one leaves no rows.
        itemIds.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                itemIds.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Returns at once; the delete of zonesUri with the id appended, e.g. id 42 gives zonesUri/42,
     * runs on a new thread, and any refreshed cursor must come back through swapCursor.
     */
    private void deleteItem(final long id){
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(Uri.withAppendedPath(ZonesDataProvider.zonesUri, String.valueOf(id)), null, null);
            }
        });

        newThread.start();
    }

    /**
     * Linear search over itemIds, returning RecyclerView.NO_POSITION when the id is absent.
     */
    public int indexOfId(long id) {
        for (int i = 0; i < itemIds.size(); i++) {
            if (itemIds.get(i) == id) return i;
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Passing the current cursor returns null and does nothing; otherwise the previous cursor is
     * returned without being closed here.
     */
    public Cursor swapCursor(Cursor c){
        if(cursor == c){
            return null;
        }

        Cursor oldCursor = cursor;
        cursor = c;

        loadItemIds();

        if(c != null){
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /*
     * Create new views (invoked by the layout manager)
     */
    public ZoneViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_zone, parent, false);
        return new ZoneViewHolder(v);
    }

    /**
     * Advances 0, 1, 2, 3 and back to 0 (3 + 1 = 4, 4 % 4 = 0), saves the mode with apply and
     * rebinds every row.
     */
    public void cycleDisplayType(){
        displayType += 1;

        displayType %= 4;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("displayType",displayType);
        editor.apply();

        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int i, int j, String countryCode) {
        if (i < j) {
            for (int k = i; k < j; k++) {
                // getItemId is read before itemIds changes, so each step swaps the moving id with
                // its current neighbour.
                moveItemInProvider(getItemId(k), k, getItemId(k+1), k+1, false);

                long id = itemIds.remove(k);
                itemIds.add(k+1, id);
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, countryCode);
            analytics.logEvent("move_drag_down", bundle);
        } else {

            for (int k = i; k > j; k--) {
                moveItemInProvider(getItemId(k), k, getItemId(k-1), k-1, false);

                long id = itemIds.remove(k);
                itemIds.add(k-1, id);
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, countryCode);
            analytics.logEvent("move_drag_up",bundle);
        }

        // One notifyItemMoved for the whole span; rows are not rebound and the cursor is left as
        // it was.
        notifyItemMoved(i, j);
    }

    /**
     * Runs on the calling thread; the cast relies on getLocalContentProvider returning the
     * provider object, which it does only when the provider lives in this process. The client is
     * released after the swap.
     */
    public void moveItemInProvider(long idFrom, int positionFrom, long idTo, int positionTo, boolean notifyChange){
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ZonesDataProvider.zonesUri);
        ZonesDataProvider provider = (ZonesDataProvider) client.getLocalContentProvider();
        provider.swapPositions(idFrom, positionFrom, idTo, positionTo,notifyChange);
        client.release();
    }

    /**
     * Reads the cursor row at position directly; itemIds is not consulted when binding.
     */
    public void bindZone(ZoneViewHolder holder, final int position){
        int idxId = cursor.getColumnIndex("_id"),
                idxLocation = cursor.getColumnIndex("location"),
                idxCode = cursor.getColumnIndex("code"),
                idxCountry = cursor.getColumnIndex("country"),
                idxTimezone = cursor.getColumnIndex("timezone"),
                idxLat = cursor.getColumnIndex("lat"),
                idxLon = cursor.getColumnIndex("lon");

        if (cursor != null && cursor.moveToPosition(position)) {
            final int count = cursor.getCount();
            final long id = cursor.getLong(idxId);
            final String location = cursor.getString(idxLocation);
            final String code = cursor.getString(idxCode);
            final String country = cursor.getString(idxCountry);
            final String timezone = cursor.getString(idxTimezone);
            final double lat = cursor.getDouble(idxLat);
            final double lon = cursor.getDouble(idxLon);

            holder.itemView.setTag(id);

            // Cancels the previous load so a slow earlier task cannot put the wrong flag on a
            // recycled holder.
            if(holder.loader != null) holder.loader.cancel(true);

            // The flag view's tag holds the code of the flag now shown, so a rebind with the same
            // code skips the reload; the tag is cleared first so an interrupted load is not
            // mistaken for a shown flag.
            if(!code.equals(holder.flagView.getTag(R.id.tag_0))){
                holder.flagView.setTag(R.id.tag_0,null);

                holder.loader = new FlagLoadTask(holder.flagView);

                // The thread pool executor lets several rows load flags in parallel instead of one
                // after another.
                holder.loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{country, code});

            }

            holder.locationView.setText(location);

            // Mode 1 shows the raw zone id, 2 the long display name, 3 the current UTC offset, and
            // 0 or any other value the date line.
            switch (displayType){
                case 1:
                    holder.dateView.setText(timezone);
                    break;
                case 2:
                    holder.dateView.setText(getZoneDisplayName(timezone, formatter.getCurrentTime()));
                    break;
                case 3:
                    holder.dateView.setText(formatCurrentOffset(timezone));
                    break;
                case 0:
                default:
                    if(useLocalTime){
                        holder.dateView.setText(TimeZoneFormatter.formatDayAndOffset(context, TimeZone.getDefault().getID(), timezone, null));
                    }else {
                        holder.dateView.setText(formatter.formatDate(timezone));
                    }

                    break;
            }

            // The time text is set only for a non-empty zone id.
            if(!TextUtils.isEmpty(timezone)) {
                holder.timeView.setText(formatter.formatTime(timezone));
            }

            holder.popupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at click time because drags and swipes reorder
                    // itemIds without rebinding this row.
                    showPopupMenu(id,view, indexOfId(id), country, code, timezone, location, lat, lon, count);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onLocationSelected(id, country, code, timezone, location, lat, lon);
                }
            });
        }
    }

    @Override
    public void onItemSwipe(int position, int direction, String countryCode) {
        // The id is read before itemIds.remove, so the swiped row's id, not its neighbour's, is
        // deleted.
        deleteItem(getItemId(position));
        // The row is removed from view and from itemIds at once, while the delete finishes on its
        // own thread.
        itemIds.remove(position);
        notifyItemRemoved(position);

        // The swipe direction only selects which analytics event is logged.
        if(direction == ItemTouchHelper.LEFT){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, countryCode);
            analytics.logEvent("delete_swipe_left", bundle);
        }else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, countryCode);
            analytics.logEvent("delete_swipe_right", bundle);
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from itemIds, so a swiped row is gone before the next cursor arrives.
        return (cursor == null) ? 0 : itemIds.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end return -1 rather than throwing.
        return (position < itemIds.size()) ? itemIds.get(position) : -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever creates ZoneViewHolder instances.
        ZoneViewHolder zoneHolder = (ZoneViewHolder) viewHolder;
        bindZone(zoneHolder,i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }
}

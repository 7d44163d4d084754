/*
 * Serves TzifTimeZone objects from one zone file in the app's files directory. The first
 * getTimeZone call reads the whole file into memory and builds a map from each zone id to the byte
 * range of its TZif data. Every later call only looks the id up and parses that range into a new
 * zone. The lookup object holds that state itself, and its synchronized method keeps two threads
 * from loading the file at the same time.
 */
package com.telrazo.timemachine.common.timezone;

import android.content.Context;

import com.telrazo.timemachine.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The zone store over the private copy of the tzdata asset. The file starts with "id offset
 * length" lines and an empty line; each zone's TZif data follows at its offset from there.
 */
public class TimeZoneStore {

    /**
     * The lookup type as ZonesDataProvider holds it.
     */
    public interface TimeZoneLookup extends com.telrazo.timemachine.data.timezone.lookup.TimeZoneLookup {
    }

    /**
     * The file is read at the first lookup.
     */
    public static TimeZoneLookup getLookup(Context context) {
        // Only the path is fixed here. Nothing is read until the first lookup, so a missing file
        // shows up as an IOException from getTimeZone.
        final File file = new File(context.getFilesDir(), context.getString(R.string.tz_file_name));
        return new TimeZoneLookup() {
            private byte[] data;
            private HashMap<String, int[]> index;

            @Override
            public synchronized TimeZone getTimeZone(String id) throws IOException {
                if (data == null) {
                    byte[] bytes = new byte[(int) file.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        in.readFully(bytes);
                    } finally {
                        in.close();
                    }
                    int end = 0;
                    while (bytes[end] != '\n' || bytes[end + 1] != '\n') end++;
                    index = new HashMap<>();
                    for (String line : new String(bytes, 0, end, "US-ASCII").split("\n")) {
                        String[] fields = line.split(" ");
                        // Offsets count from the data start: with end = 500, a line "UTC 0 114"
                        // maps to {502, 114}. If an id appears twice, its last line wins.
                        index.put(fields[0], new int[] {end + 2 + Integer.parseInt(fields[1]), Integer.parseInt(fields[2])});
                    }
                    // data is set only after the index is complete, so a read or parse failure
                    // leaves it null and the next call loads the file again.
                    data = bytes;
                }
                int[] entry = index.get(id);
                if (entry == null) return null;
                // The stream covers only this zone's bytes, and each call parses a new zone from
                // the shared array.
                return new TzifTimeZone(id, new DataInputStream(new ByteArrayInputStream(data, entry[0], entry[1])));
            }
        };
    }
}

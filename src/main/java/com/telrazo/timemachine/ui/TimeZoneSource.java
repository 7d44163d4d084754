package com.telrazo.timemachine.ui;

import java.util.Date;

/**
 * Supplies the time the list shows, and formats that time and its date in a zone.
 */
public interface TimeZoneSource {
    Date getCurrentTime();

    String formatTime(String zoneName);

    String formatDate(String zoneName);
}

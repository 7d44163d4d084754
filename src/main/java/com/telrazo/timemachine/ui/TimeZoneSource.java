package com.telrazo.timemachine.ui;

import java.util.Date;

/**
 * Supplies the current time plus location-name and zone lookups.
 */
public interface TimeZoneSource {
    Date getCurrentTime();

    String findLocationName(String cityName);

    String findTimeZoneId(String timeZoneId);
}

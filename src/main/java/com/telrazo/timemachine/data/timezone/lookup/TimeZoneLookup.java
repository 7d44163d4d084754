package com.telrazo.timemachine.data.timezone.lookup;

import java.io.IOException;
import java.util.TimeZone;

/**
 * Resolves zone ids to time zones.
 */
public interface TimeZoneLookup {

    /**
     * Returns null when the id is not known.
     */
    TimeZone getTimeZone(String id) throws IOException;
}

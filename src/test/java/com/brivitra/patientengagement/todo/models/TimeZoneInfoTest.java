package com.brivitra.patientengagement.todo.models;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * getUtcOffsetMillis includes the daylight saving in effect at the instant given.
 */
public class TimeZoneInfoTest {

    @Test
    public void daylightTimeAddsTheZonesOwnSaving() {
        // January is summer at Lord Howe Island: +10:30 and half an hour of daylight saving.
        Date summer = new Date(1736000000000L);
        // 10.5 h standard + 0.5 h saving = 11 h = 39,600,000 ms.
        assertEquals(11 * 3600 * 1000, new TimeZoneInfo("Australia/Lord_Howe", summer).getUtcOffsetMillis());
        // New York's standard -5 h plus one hour of daylight saving gives -4 h.
        assertEquals(-4 * 3600 * 1000, new TimeZoneInfo("America/New_York", new Date(1751000000000L)).getUtcOffsetMillis());
    }
}

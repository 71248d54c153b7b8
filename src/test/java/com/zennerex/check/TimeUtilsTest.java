package com.zennerex.check;

import com.zennerex.check.utils.TimeUtils;

import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

public class TimeUtilsTest {

    @Test
    public void todayShowsTheTimeAnotherDayTheDate() {
        long seconds = new GregorianCalendar(2024, 2, 5, 9, 7).getTimeInMillis() / 1000;
        // today as the chat list builds it from App.year, month + 1, day: no leading zeros
        assertEquals("09:07", TimeUtils.timeRule(seconds, "2024-3-5"));
        assertEquals("2024-03-05 09:07", TimeUtils.timeRule(seconds, "2024-3-6"));
    }
}

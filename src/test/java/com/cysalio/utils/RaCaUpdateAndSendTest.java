package com.cysalio.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

/** The full send's progress: the last run's percentage for a minute after it ended, then -1. */
public class RaCaUpdateAndSendTest {

    private static void setStatic(String name, Object value) throws Exception {
        Field field = RaCaUpdateAndSend.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void progressIsMinusOneWhenNoSendRanLately() throws Exception {
        RaCaUpdateAndSend send = new RaCaUpdateAndSend();
        setStatic("endTime", null); // a send run by an earlier test in this JVM
        assertEquals(-1, send.getCurrentPercentage());
        setStatic("percentCompleted", 100);
        setStatic("endTime", new Date());
        assertEquals(100, send.getCurrentPercentage());
        setStatic("endTime", new Date(System.currentTimeMillis() - 61000));
        assertEquals(-1, send.getCurrentPercentage());
    }
}

package com.pelvaro.authmanagerlite.data.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Token lifetimes and expiry stamps that the token server sends are read by these rules. */
@RunWith(RobolectricTestRunner.class)
public class TimeParserTest {
    private final TimeParser parser = new TimeParser();

    @Test
    public void lifeTimeSpans() {
        assertEquals(93_784_005L, parser.parseLifeTime("1.02:03:04.005"));
        assertEquals(3_600_000L, parser.parseLifeTime("01:00:00"));
        assertEquals(TimeParser.Companion.getInvalidValue(), parser.parseLifeTime("24:00:00"));
    }

    @Test
    public void iso8601IsUtc() throws Exception {
        assertEquals(1_000L, parser.parseIso8601("1970-01-01T00:00:01.000Z"));
    }
}

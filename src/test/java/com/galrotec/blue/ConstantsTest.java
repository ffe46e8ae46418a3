/*
 * Calls the static conversions in Constants directly, with no activity or runner. It covers pulse
 * and angle round trips over each table's range, the boundary pulses, getInt on two- and four-byte
 * arrays and on bad input, and the flag-byte split.
 */
package com.galrotec.blue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galrotec.blue.util.Constants;

import org.junit.Test;

/**
 * The rules the status frames rest on: the pulse-angle tables and their rounding, getInt's byte
 * orders and errors, and the flags byte.
 */
public class ConstantsTest {

    @Test
    public void everyAngleComesBackFromItsPulse() {
        // Head angles run from 0 to 60 and foot angles from 0 to 32; every angle must survive the
        // trip to a pulse and back.
        for (int angle = 0; angle <= 60; angle++) {
            assertEquals(angle, Constants.headAngleAccordingToPulse(Constants.headPulseAccordingToAngle(angle)));
        }
        for (int angle = 0; angle <= 32; angle++) {
            assertEquals(angle, Constants.footAngleAccordingToPulse(Constants.footPulseAccordingToAngle(angle)));
        }
    }

    @Test
    public void aPulseRoundsToTheCloserAngleTiesDownAndFoldsAbove32767() {
        // An exact tie rounds down to angle 1, while one pulse more rounds up to 2.
        assertEquals(1, Constants.headAngleAccordingToPulse(452)); // midpoint of 327 and 577
        assertEquals(2, Constants.headAngleAccordingToPulse(453));
        // A pulse past the end of the table clamps to the largest angle.
        assertEquals(60, Constants.headAngleAccordingToPulse(30000));
        // Pulses above 32767 fold to 65535 minus the pulse, so 65535 becomes 0 and gives angle 0.
        assertEquals(0, Constants.headAngleAccordingToPulse(65535));
        // 535 is 42 from 577 but 208 from 327, so it rounds to angle 2.
        assertEquals(2, Constants.headAngleAccordingToPulse(65000)); // 535
        // The foot table breaks ties downward in the same way.
        assertEquals(1, Constants.footAngleAccordingToPulse(677)); // midpoint of 570 and 784
        assertEquals(2, Constants.footAngleAccordingToPulse(678));
        assertEquals(32, Constants.footAngleAccordingToPulse(9000));
    }

    @Test
    public void getIntReadsBothByteOrdersAndRefusesNullOrLongArrays() {
        // With true the first byte is the low one, giving 2 * 256 + 1 = 513; with false it is the
        // high one, giving 1 * 256 + 2 = 258.
        assertEquals(513, Constants.getInt(new byte[]{1, 2}, true));
        assertEquals(258, Constants.getInt(new byte[]{1, 2}, false));
        // Two bytes are read without sign extension, so 0xFF 0xFF gives 65535 and not -1.
        assertEquals(0xFFFF, Constants.getInt(new byte[]{(byte) 0xFF, (byte) 0xFF}, false));
        // Four bytes fill the whole int, so a top bit of 1 gives a negative result.
        assertEquals(Integer.MIN_VALUE, Constants.getInt(new byte[]{(byte) 0x80, 0, 0, 0}, false));
        assertThrows(IllegalArgumentException.class, () -> Constants.getInt(null, false));
        // More than four bytes cannot fit an int and are refused, as null is.
        assertThrows(IllegalArgumentException.class, () -> Constants.getInt(new byte[5], false));
    }

    @Test
    public void theFlagsByteSplitsMostSignificantBitFirst() {
        // Index 0 holds bit 7, so 0x05 (binary 00000101) sets the last and third-to-last entries.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1, 0, 1}, Constants.getBooleanArray((byte) 0x05));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, Constants.getBooleanArray((byte) 0x80));
    }
}

/*
 * Checks that NumAddSubMulDiv's string and double arithmetic gives exact decimal results, and how
 * its division rounds and handles bad input.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumAddSubMulDivTest {

    @Test
    public void stringAndDoubleArithmeticIsExact() {
        assertEquals("0.3", NumAddSubMulDiv.addStr("0.1", "0.2"));
        // CoreDB and the chat order two user ids by the sign of their difference
        assertEquals("-4", NumAddSubMulDiv.subStr("100001", "100005"));
        // The product keeps the operands' scale, so 1.10 times 3 gives 3.30.
        assertEquals("3.30", NumAddSubMulDiv.mulStr("1.10", "3"));
        assertEquals(0.3, NumAddSubMulDiv.add(0.1, 0.2), 0);
        assertEquals(0.1, NumAddSubMulDiv.sub(1.0, 0.9), 0);
        assertEquals(3.3, NumAddSubMulDiv.mul(1.1, 3), 0);
    }

    @Test
    public void divisionRoundsHalfUpAndDropsTrailingZeros() {
        assertEquals("0.67", NumAddSubMulDiv.divStr("2", "3"));
        assertEquals("1.5", NumAddSubMulDiv.divStr("3", "2", 3));
        // Empty input, or a zero divisor below, gives an empty string instead of throwing.
        assertEquals("", NumAddSubMulDiv.divStr("", "2"));
        assertEquals("", NumAddSubMulDiv.divStr("1", "0"));
        assertEquals("2.35", NumAddSubMulDiv.round("2.345", 2));
    }
}

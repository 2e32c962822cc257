/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.k;

/** Chart utilities. */
public final class h {
    /** Converts dp to pixels at the default density of 1. */
    public static float a(float dp) { return dp; }
}

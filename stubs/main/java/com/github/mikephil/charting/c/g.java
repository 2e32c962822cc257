/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.c;

/** A y axis. */
public class g extends a_2 {
    /** Which y axis: a is the left one, b the right one. */
    public static final class a_2 {
        public static final a_2 a = new a_2();
        public static final a_2 b = new a_2();
    }

    /** Label position. */
    public static final class b {
        public static final b a = new b();
    }

    public b M;
}

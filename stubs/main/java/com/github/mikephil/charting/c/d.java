/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.c;

/** A limit line at a value, with a label. */
public class d {
    /** Label position. */
    public static final class a_2 {
        public static final a_2 a = new a_2();
    }

    public final float value;
    public final String label;
    public float width;
    public int c;
    public a_2 g;

    public d(float value, String label) {
        this.value = value;
        this.label = label;
    }

    /** Sets the line width. */
    public void c(float width) { this.width = width; }
}

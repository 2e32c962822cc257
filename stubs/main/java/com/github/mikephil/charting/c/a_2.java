/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.c;

import java.util.ArrayList;
import java.util.List;

/** A chart component: an axis, with its range and limit lines, or the legend. */
public class a_2 {
    public boolean enabled = true;
    public float v;
    public float w;
    public final List<d> limitLines = new ArrayList<>();

    /** Enables or disables the component. */
    public void a(boolean enabled) { this.enabled = enabled; }

    /** Sets the axis minimum. */
    public void a(float minimum) { v = minimum; }

    /** Sets the axis maximum. */
    public void b(float maximum) { w = maximum; }

    /** Adds a limit line. */
    public void a(d line) { limitLines.add(line); }

    /** Removes every limit line. */
    public void k() { limitLines.clear(); }

    /** Styling calls: grid, axis line, text size and colours are not drawn here. */
    public void a() { }
    public void c() { }
    public void f() { }
    public void t() { }
    public void c(float textSize) { }
}

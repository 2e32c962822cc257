/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.g.b.e;

import java.util.List;

/** A line data set: its points, in order of x. */
public class k implements e {
    private final List<i> values;
    public final String label;
    public g.a_2 axis;
    public float s;
    public boolean q = true;

    public k(List<i> values, String label) {
        this.values = values;
        this.label = label;
    }

    /** The points themselves, not a copy. */
    public List<i> q() { return values; }

    /** Removes every point. */
    public void v() { values.clear(); }

    /** Adds a point at the end. */
    public void b(i point) { values.add(point); }

    /** Adds a point in order of x. */
    public void a(i point) {
        int index = values.size();
        while (index > 0 && values.get(index - 1).b() > point.b()) index--;
        values.add(index, point);
    }

    /** Sets the y axis the set is drawn against. */
    public void c(g.a_2 axis) { this.axis = axis; }

    /** Styling calls (circles, fill) are not drawn here. */
    public void d() { }
    public void k() { }
}

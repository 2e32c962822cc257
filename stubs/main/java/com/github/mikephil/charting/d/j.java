/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e;

import java.util.List;

/** The chart's data: its data sets. */
public class j {
    private final List<e> dataSets;

    public j(List<e> dataSets) { this.dataSets = dataSets; }

    /** Returns the data set at the index. */
    public e c(int index) { return dataSets.get(index); }
}

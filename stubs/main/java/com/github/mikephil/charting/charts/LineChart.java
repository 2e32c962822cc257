/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.j;

/** The line chart view; setData and getData hold the chart's data. */
public class LineChart extends View {
    private final f xAxis = new f();
    private final g leftAxis = new g();
    private final g rightAxis = new g();
    private final a_2 legend = new a_2();
    private j data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public f getXAxis() { return xAxis; }
    public g getAxisLeft() { return leftAxis; }
    public g getAxisRight() { return rightAxis; }
    public a_2 getLegend() { return legend; }
    public Object getData() { return data; }
    public void setData(j data) { this.data = data; }

    /** Clears the data. */
    public void q() { data = null; }

    /** Notifies the chart that its data changed; nothing is cached here. */
    public void h() { }

    /** Fits the view to the data; nothing is drawn here. */
    public void j() { }

    /** Zooms the view; nothing is drawn here. */
    public void a(float scaleX, float scaleY, float x, float y) { }

    /** Moves the view to the newest data of one axis; nothing is drawn here. */
    public void b(g.a_2 axis) { }

    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setHighlightPerTapEnabled(boolean enabled) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }
    public void setDescription(String description) { }
}

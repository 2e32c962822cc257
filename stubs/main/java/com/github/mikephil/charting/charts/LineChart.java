/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws the data
 * as a plain line, with the limit lines across it. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;

import java.util.List;

/** The line chart view; setData and getData hold the chart's data. */
public class LineChart extends View {
    private final f xAxis = new f();
    private final g leftAxis = new g();
    private final g rightAxis = new g();
    private final a_2 legend = new a_2();
    private j data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    /** Draws each y axis's limit lines across the view, then the first data set as a plain line. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(0f);
        for (g axis : new g[] {leftAxis, rightAxis}) {
            for (d line : axis.limitLines) {
                paint.setColor(line.c);
                canvas.drawLine(0f, y(axis, line.value), getWidth(), y(axis, line.value), paint);
            }
        }
        if (data == null) return;
        k set = (k) data.c(0);
        List<i> points = set.q();
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(set.s);
        for (int index = 1; index < points.size(); index++) {
            i from = points.get(index - 1);
            i to = points.get(index);
            canvas.drawLine(x(from.b()), y(leftAxis, from.a()), x(to.b()), y(leftAxis, to.a()), paint);
        }
    }

    /** Maps an x value from the x axis's range onto the view's width. */
    private float x(float value) { return (value - xAxis.v) / (xAxis.w - xAxis.v) * getWidth(); }

    /** Maps a y value from the axis's range onto the view's height, the maximum at the top. */
    private float y(g axis, float value) { return (axis.w - value) / (axis.w - axis.v) * getHeight(); }
}

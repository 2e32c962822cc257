/* Stand-in for the MPAndroidChart library, which no reachable registry serves: only the members
 * that GraphFragment calls, under the names it uses. It keeps the data read back and draws nothing. */
package com.github.mikephil.charting.d;

/** One point: x in b() and a(float), y in the field e and a(). */
public class i {
    private float x;
    public float e;

    public i(float x, float y) {
        this.x = x;
        this.e = y;
    }

    public float a() { return e; }
    public float b() { return x; }
    public void a(float x) { this.x = x; }
}

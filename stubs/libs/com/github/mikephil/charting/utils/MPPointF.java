// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public final float x;
    public final float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

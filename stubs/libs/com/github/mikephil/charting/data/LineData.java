// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.data;

public class LineData {

    private final LineDataSet dataSet;

    public LineData(LineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }
}

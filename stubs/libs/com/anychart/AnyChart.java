// Stand-in for the AnyChart library, written from this app's calls: only the members this app calls.
// Charts hold the settings they are given and draw nothing.
package com.anychart;

import com.anychart.charts.CircularGauge;

public class AnyChart {

    public static CircularGauge circular() {
        return new CircularGauge();
    }
}

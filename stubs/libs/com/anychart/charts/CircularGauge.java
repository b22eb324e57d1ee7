// Stand-in for the AnyChart library, written from this app's calls: only the members this app calls.
// Charts hold the settings they are given and draw nothing.
package com.anychart.charts;

import com.anychart.chart.common.dataentry.SingleValueDataSet;
import com.anychart.core.Element;
import java.util.Arrays;

// Axes, needles and labels by index, ranges by index as the given settings text.
public class CircularGauge extends Element {

    public CircularGauge fill(String v) { return set("fill", v); }
    public CircularGauge stroke(String v) { return set("stroke", v); }
    public CircularGauge startAngle(Number v) { return set("startAngle", v); }
    public CircularGauge sweepAngle(Number v) { return set("sweepAngle", v); }
    public CircularGauge data(SingleValueDataSet v) { return set("data", v); }
    public Axis axis(int i) { return part("axis" + i, Axis::new); }
    public Needle needle(int i) { return part("needle" + i, Needle::new); }
    public Cap cap() { return part("cap", Cap::new); }
    public Label label(int i) { return part("label" + i, Label::new); }
    public CircularGauge range(int i, String v) { return set("range" + i, v); }

    public CircularGauge padding(int top, int right, int bottom, int left) {
        return set("padding", Arrays.asList(top, right, bottom, left));
    }

    public CircularGauge margin(int top, int right, int bottom, int left) {
        return set("margin", Arrays.asList(top, right, bottom, left));
    }
}

// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.data;

// A slice: its value is the entry's y.
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

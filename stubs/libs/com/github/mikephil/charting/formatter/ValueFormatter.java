// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.formatter;

// Turns a value on an axis or a slice into the text shown for it.
public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}

// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }
}

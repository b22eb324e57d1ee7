// Stand-in for the MPAndroidChart library, written from this app's calls: only the members this app
// calls. Charts hold what they are given and draw nothing.
package com.github.mikephil.charting.highlight;

// A highlighted value; the app only passes it along (or null), so it holds nothing.
public class Highlight {
}

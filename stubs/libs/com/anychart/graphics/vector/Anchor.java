// Stand-in for the AnyChart library, written from this app's calls: only the members this app calls.
// Charts hold the settings they are given and draw nothing.
package com.anychart.graphics.vector;

public enum Anchor { CENTER_TOP }

// Stand-in for the AnyChart library, written from this app's calls: only the members this app calls.
// Charts hold the settings they are given and draw nothing.
package com.anychart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.anychart.charts.CircularGauge;

public class AnyChartView extends FrameLayout {

    private ProgressBar progressBar;
    private CircularGauge chart;

    public AnyChartView(Context context) {
        super(context);
    }

    public AnyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // shown while no chart is set
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    // the chart is ready at once (nothing is drawn), so the progress bar goes
    public void setChart(CircularGauge chart) {
        this.chart = chart;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

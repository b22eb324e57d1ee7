/*
 * Shows a credit score result in a bottom sheet. A caller passes six text values to receiveScore,
 * which stores them in fields, and onCreateView later reads those fields to fill four text rows
 * and to choose between a person scale (200 to 900) and a company scale (20 to 90). The chosen
 * method clamps the score to its scale, matches it to one of six bands that set the label's text
 * and colour, and draws it as a half-dial AnyChart gauge with coloured ranges taken from the scale
 * fields. A score of "null" hides the chart and shows Not rated instead. The six values go into
 * the instance state bundle and come back from it, so a rebuilt sheet shows the same result.
 */
package com.lorlavo.aminika.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.anychart.AnyChart
import com.anychart.AnyChartView
import com.anychart.chart.common.dataentry.SingleValueDataSet
import com.anychart.graphics.vector.Anchor
import com.anychart.graphics.vector.text.HAlign
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.lorlavo.aminika.R

/**
 * The views below are lateinit and are bound only in onCreateView, so scoreXplain and
 * scoreXplainCompany can run only after those lookups, which onCreateView does before it calls
 * them.
 */
class BottomSheetCreditWorthiness: BottomSheetDialogFragment() {

    lateinit var anyChartView: AnyChartView
    lateinit var anyChartProgressBar: ProgressBar
    lateinit var ref_no: TextView
    lateinit var customer_name: TextView
    lateinit var identity_number: TextView
    lateinit var txn_date: TextView
    lateinit var the_score_meaning: MaterialButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.layout_bottom_sheet_credit_worthness, container, false)
        // The indices follow the order onSaveInstanceState writes: score, reference number, date,
        // customer name, identity number, identity type. This only sets plain fields, so it can
        // run before any view is looked up.
        savedInstanceState?.getStringArray("score")?.let { receiveScore(it[0], it[1], it[2], it[3], it[4], it[5]) }
        val scoreClose: ImageView = view.findViewById(R.id.close_credit_worthiness)
        anyChartView = view.findViewById(R.id.any_chart_view)
        anyChartProgressBar = view.findViewById(R.id.progress_bar)
        // No chart is ever set when the score is "null", so the unrated branches hide this bar
        // themselves.
        anyChartView.setProgressBar(anyChartProgressBar)
        the_score_meaning = view.findViewById(R.id.the_score_meaning)
        ref_no = view.findViewById(R.id.ref_no)
        customer_name = view.findViewById(R.id.customer_name)
        identity_number = view.findViewById(R.id.identity_number)
        txn_date = view.findViewById(R.id.txn_date)
        Log.d("_customer_name", _customer_name)
        // Each row shows "--" when its value is empty or is the literal text "null". For example,
        // a reference number passed in as "null" displays as "--".
        ref_no.text = if(_ref_no != "null" && _ref_no.isNotEmpty()) _ref_no else "--"
        customer_name.text = if(_customer_name != "null" && _customer_name.isNotEmpty()) _customer_name else "--"
        identity_number.text = if(_identity_no != "null" && _identity_no.isNotEmpty()) _identity_no else "--"
        txn_date.text = if(_txn_date != "null" && _txn_date.isNotEmpty()) _txn_date else "--"
        // Closing the sheet only dismisses it and keeps no result.
        scoreClose.setOnClickListener {
            dismiss()
        }
        // _identityType must hold integer text, so receiveScore has to run before the view is
        // created (a sheet the system rebuilds runs it from its saved state). Types 17 and 6 use
        // the company scale of 20 to 90; every other type uses 200 to 900.
        if (_identityType.toInt() == 17 || _identityType.toInt() == 6) {
            scoreXplainCompany(_score_found)
        } else {
            scoreXplain(_score_found)
        }
        return view
    }


    /**
     * Scoring state shared by receiveScore, onCreateView and onSaveInstanceState. Each field
     * starts as an empty string until receiveScore fills it.
     */
    var _score_found = ""
    var _ref_no = ""
    var _txn_date = ""
    var _customer_name = ""
    var _identity_no = ""
    var _identityType = ""

    /**
     * Only stores its arguments and touches no view. That is why a caller can use it on a new
     * instance before showing the sheet, and why onCreateView can use it during a restore.
     */
    fun receiveScore(score_found: String, refNo: String,  txnDate: String, customerName: String,
                     identityNo: String, identityType: String) {

        _score_found = score_found
        _ref_no = refNo
        _txn_date = txnDate
        _customer_name = customerName
        _identity_no = identityNo
        _identityType = identityType
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The array order must stay in step with the indices read back in onCreateView. Reordering
        // one side without the other puts values in the wrong rows.
        outState.putStringArray("score", arrayOf(_score_found, _ref_no, _txn_date, _customer_name, _identity_no, _identityType))
    }


    /**
     * Used only as the gauge axis minimum and maximum. The clamp in scoreXplain uses the literals
     * 200 and 900, so changing these alone moves the dial but not the clamp.
     */
    var lowerEnd: Int = 200
    var highEnd: Int = 900

    /**
     * These pairs feed only the six coloured ranges drawn on the gauge. The band that names the
     * score is chosen from literal bounds in scoreXplain, so a change here must be mirrored there
     * to keep the label and the colour band in agreement.
     */
    var scale1Low: Int = 200
    var scale1High: Int = 299

    var scale2Low: Int = 300
    var scale2High: Int = 499

    var scale3Low: Int = 500
    var scale3High: Int = 599

    var scale4Low: Int = 600
    var scale4High: Int = 699

    var scale5Low: Int = 700
    var scale5High: Int = 799

    var scale6Low: Int = 800
    var scale6High: Int = 900

    //company
    var c_lowerEnd: Int = 20
    var c_highEnd: Int = 90

    /**
     * Company counterparts of the person bands, read only by scoreXplainCompany for its drawn
     * ranges. Its band matching also uses literals.
     */
    var c_scale1Low: Int = 20
    var c_scale1High: Int = 29

    var c_scale2Low: Int = 30
    var c_scale2High: Int = 49

    var c_scale3Low: Int = 50
    var c_scale3High: Int = 59

    var c_scale4Low: Int = 60
    var c_scale4High: Int = 69

    var c_scale5Low: Int = 70
    var c_scale5High: Int = 79

    var c_scale6Low: Int = 80
    var c_scale6High: Int = 90



    /**
     * Shared by both scoring methods and overwritten by each band that matches. The last matching
     * check decides the text.
     */
    var endScoreValue = "Not Rated"
    fun scoreXplain(score: String) {
        if (score != "null") {

            anyChartView.visibility = View.VISIBLE
            // Clamps out-of-range scores before the bands are tested. For example, 150 becomes 200
            // and lands in DEFAULT, and 950 becomes 900 and lands in EXCELLENT.
            var _score: Double = score.toDouble()
            if (score.toDouble() < 200) {
                _score = 200.toDouble()
            }
            if (score.toDouble() > 900) {
                _score = 900.toDouble()
            }

            // A band matches when max(low, score) equals min(score, high), i.e. low <= score <= high
            val finalScoreValue = _score
            // Worked case for 650: max(200,650)=650 and min(650,299)=299 differ, so DEFAULT fails.
            // Band four gives max(600,650)=650 and min(650,699)=650, which are equal, so the text
            // is SATISFACTORY.
            val maxS1: Double = Math.max(200.toDouble(), finalScoreValue)
            val minS1: Double = Math.min(finalScoreValue, 299.toDouble())
            if (maxS1 == minS1) {
                endScoreValue = "DEFAULT"
                the_score_meaning.setTextColor(Color.parseColor("#AF1A1A"))
            }
            val maxS2: Double = Math.max(300.toDouble(), finalScoreValue)
            val minS2: Double = Math.min(finalScoreValue, 499.toDouble())
            if (maxS2 == minS2) {
                endScoreValue = "POOR"
                the_score_meaning.setTextColor(Color.parseColor("#DFAD16"))
            }
            val maxS3 : Double = Math.max(500.toDouble(), finalScoreValue)
            val minS3 : Double = Math.min(finalScoreValue, 599.toDouble())
            if (maxS3 == minS3) {
                endScoreValue = "FAIR"
                the_score_meaning.setTextColor(Color.parseColor("#E69825"))
            }
            val maxS4 : Double = Math.max(600.toDouble(), finalScoreValue)
            val minS4 : Double = Math.min(finalScoreValue, 699.toDouble())
            if ( maxS4 == minS4) {
                endScoreValue = "SATISFACTORY"
                the_score_meaning.setTextColor(Color.parseColor("#99B885"))
            }
            val maxS5 : Double = Math.max(700.toDouble(), finalScoreValue)
            val minS5 : Double  = Math.min(finalScoreValue, 799.toDouble())
            if ( maxS5 == minS5) {
                endScoreValue = "GOOD"
                the_score_meaning.setTextColor(Color.parseColor("#41920B"))
            }
            val maxS6 : Double = Math.max(800.toDouble(), finalScoreValue)
            val minS6 : Double = Math.min(finalScoreValue, 900.toDouble())
            if (maxS6 == minS6) {
                endScoreValue = "EXCELLENT"
                the_score_meaning.setTextColor(Color.parseColor("#265C02"))
            }

            the_score_meaning.text = endScoreValue

            // Builds a fresh circular gauge on every call instead of reusing one. All the settings
            // below apply to this new object before it is handed to the view.
            val gauge = AnyChart.circular()
            gauge.fill("#fff")
                 .stroke(null)
                 .padding(0, 0, 0, 0)
                 .margin(40, 40, 40, 40)
            gauge.startAngle(0)
                 .sweepAngle(300)
            // The single data value is the clamped score, and needle 0 points at it.
            gauge.data(SingleValueDataSet(arrayOf(_score)))
            // The axis draws a half circle starting at -90 degrees and sweeping 180, with
            // zero-length ticks so only the labels show.
            gauge.axis(0)
                 .startAngle(-90)
                 .radius(180)
                 .sweepAngle(180)
                 .width(0)
                 .ticks("{ type: 'line', length: 0, position: 'outside' }")
            gauge.axis(0)
                 .labels()
                 .position("outside")
            // The scale bounds come from lowerEnd and highEnd, so a clamped score always sits on
            // the dial.
            gauge.axis(0)
                 .scale()
                 .minimum(lowerEnd)
                 .maximum(highEnd)
            gauge.axis(0)
                 .scale()
                 .ticks("{interval: 1000}")
                 .minorTicks("{interval: 10}")
            // The needle tapers from 5% width at 10% radius to zero width at 89% radius. The cap
            // covers its base.
            gauge.needle(0)
                 .stroke(null)
                 .startRadius("10%")
                 .endRadius("89%")
                 .startWidth("5%")
                 .endWidth(0)
            gauge.cap()
                 .radius("10%")
                 .enabled(true)
                 .stroke(null)
            // The value box shows the clamped Double as text, so 650 appears as "650.0".
            gauge.label(1)
                 .text(
                     ("<span style=\"font-size: 10\"> "
                             + (_score)
                             + " </span>"))
                 .useHtml(true)
                 .hAlign(HAlign.CENTER)
            gauge.label(1)
                 .anchor(Anchor.CENTER_TOP.toString())
                 .offsetY(-10)
                 .offsetX(20)
                 .padding(3, 3, 3, 3)
                 .background("{fill: 'none', stroke: '#c1c1c1', corners: 3, cornerType: 'ROUND'}")

            // Ranges 0 to 5 paint the bands from red to dark green between the scale field bounds,
            // all at the same radius and size.
            gauge!!.range(0, "{\n" +
                    "    from: $scale1Low,\n" +
                    "    to: $scale1High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'red 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(1, "{\n" +
                    "    from: $scale2Low,\n" +
                    "    to: $scale2High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'orange 0.5',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(2, "{\n" +
                    "    from: $scale3Low,\n" +
                    "    to: $scale3High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'orange 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(3, "{\n" +
                    "    from: $scale4Low,\n" +
                    "    to: $scale4High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 0.4',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(4, "{\n" +
                    "    from: $scale5Low,\n" +
                    "    to: $scale5High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 0.7',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(5, "{\n" +
                    "    from: $scale6Low,\n" +
                    "    to: $scale6High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")

            // Attaching the chart here is what replaces the progress bar with the drawn gauge.
            anyChartView.setChart(gauge)

        } else {
            // The unrated path hides the chart but keeps its space (INVISIBLE), and removes the
            // progress bar entirely (GONE).
            anyChartView.visibility = View.INVISIBLE
            anyChartProgressBar.visibility = View.GONE
            the_score_meaning.setTextColor(Color.parseColor("#AF1A1A"))
            the_score_meaning.text = "Not rated"
        }

    }




    /**
     * Same steps as scoreXplain, but on the 20 to 90 company scale with its own literals and c_
     * fields.
     */
    fun scoreXplainCompany(score: String) {
        if (score != "null") {

            anyChartView.visibility = View.VISIBLE
            // Clamp example: 15 becomes 20, which is DEFAULT. An input of 72 stays 72 and only
            // band five gives max(70,72)=min(72,79)=72, so the text is GOOD.
            var _c_score: Double = score.toDouble()
            if (score.toDouble() < 20) {
                _c_score = 20.toDouble()
            }
            if (score.toDouble() > 90) {
                _c_score = 90.toDouble()
            }

            // A band matches when max(low, score) equals min(score, high), i.e. low <= score <= high
            val finalScoreValue = _c_score
            val maxS1: Double = Math.max(20.toDouble(), finalScoreValue)
            val minS1: Double = Math.min(finalScoreValue, 29.toDouble())
            if (maxS1 == minS1) {
                endScoreValue = "DEFAULT"
                the_score_meaning.setTextColor(Color.parseColor("#AF1A1A"))
            }
            val maxS2: Double = Math.max(30.toDouble(), finalScoreValue)
            val minS2: Double = Math.min(finalScoreValue, 49.toDouble())
            if (maxS2 == minS2) {
                endScoreValue = "POOR"
                the_score_meaning.setTextColor(Color.parseColor("#DFAD16"))
            }
            val maxS3 : Double = Math.max(50.toDouble(), finalScoreValue)
            val minS3 : Double = Math.min(finalScoreValue, 59.toDouble())
            if (maxS3 == minS3) {
                endScoreValue = "FAIR"
                the_score_meaning.setTextColor(Color.parseColor("#E69825"))
            }
            val maxS4 : Double = Math.max(60.toDouble(), finalScoreValue)
            val minS4 : Double = Math.min(finalScoreValue, 69.toDouble())
            if ( maxS4 == minS4) {
                endScoreValue = "SATISFACTORY"
                the_score_meaning.setTextColor(Color.parseColor("#99B885"))
            }
            val maxS5 : Double = Math.max(70.toDouble(), finalScoreValue)
            val minS5 : Double  = Math.min(finalScoreValue, 79.toDouble())
            if ( maxS5 == minS5) {
                endScoreValue = "GOOD"
                the_score_meaning.setTextColor(Color.parseColor("#41920B"))
            }
            val maxS6 : Double = Math.max(80.toDouble(), finalScoreValue)
            val minS6 : Double = Math.min(finalScoreValue, 90.toDouble())
            if (maxS6 == minS6) {
                endScoreValue = "EXCELLENT"
                the_score_meaning.setTextColor(Color.parseColor("#265C02"))
            }

            the_score_meaning.text = endScoreValue

            val gauge = AnyChart.circular()
            gauge.fill("#fff")
                .stroke(null)
                .padding(0, 0, 0, 0)
                .margin(40, 40, 40, 40)
            gauge.startAngle(0)
                .sweepAngle(300)
            gauge.data(SingleValueDataSet(arrayOf(_c_score)))
            gauge.axis(0)
                .startAngle(-90)
                .radius(180)
                .sweepAngle(180)
                .width(0)
                .ticks("{ type: 'line', length: 0, position: 'outside' }")
            gauge.axis(0)
                .labels()
                .position("outside")
            // The company axis spans c_lowerEnd to c_highEnd, matching the 20 and 90 used by the
            // clamp above.
            gauge.axis(0)
                .scale()
                .minimum(c_lowerEnd)
                .maximum(c_highEnd)
            gauge.axis(0)
                .scale()
                .ticks("{interval: 1000}")
                .minorTicks("{interval: 10}")
            gauge.needle(0)
                .stroke(null)
                .startRadius("10%")
                .endRadius("89%")
                .startWidth("5%")
                .endWidth(0)
            gauge.cap()
                .radius("10%")
                .enabled(true)
                .stroke(null)
            gauge.label(1)
                .text(
                    ("<span style=\"font-size: 10\"> "
                            + (_c_score)
                            + " </span>"))
                .useHtml(true)
                .hAlign(HAlign.CENTER)
            gauge.label(1)
                .anchor(Anchor.CENTER_TOP.toString())
                .offsetY(-10)
                .offsetX(20)
                .padding(3, 3, 3, 3)
                .background("{fill: 'none', stroke: '#c1c1c1', corners: 3, cornerType: 'ROUND'}")

            // The drawn company ranges read the c_scale fields, while the band text above uses
            // literals, so both must change together.
            gauge!!.range(0, "{\n" +
                    "    from: $c_scale1Low,\n" +
                    "    to: $c_scale1High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'red 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(1, "{\n" +
                    "    from: $c_scale2Low,\n" +
                    "    to: $c_scale2High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'orange 0.5',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(2, "{\n" +
                    "    from: $c_scale3Low,\n" +
                    "    to: $c_scale3High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'orange 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(3, "{\n" +
                    "    from: $c_scale4Low,\n" +
                    "    to: $c_scale4High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 0.4',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(4, "{\n" +
                    "    from: $c_scale5Low,\n" +
                    "    to: $c_scale5High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 0.7',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")
            gauge!!.range(5, "{\n" +
                    "    from: $c_scale6Low,\n" +
                    "    to: $c_scale6High,\n" +
                    "    position: 'inside',\n" +
                    "    fill: 'green 1',\n" +
                    "    stroke: '1 #000',\n" +
                    "    startSize: 50,\n" + "    endSize: 50,\n" + "    radius: 180,\n" + "    zIndex: 1\n" + "  }")

            anyChartView.setChart(gauge)

        } else {
            // Same unrated display as in scoreXplain: red "Not rated", with no chart set.
            anyChartView.visibility = View.INVISIBLE
            anyChartProgressBar.visibility = View.GONE
            the_score_meaning.setTextColor(Color.parseColor("#AF1A1A"))
            the_score_meaning.text = "Not rated"
        }

    }

}

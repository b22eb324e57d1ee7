// Stand-in for the SearchableSpinner library, written from this app's calls: only the members this
// app calls. It is a plain Spinner (no search dialog, no hint): the app uses only Spinner members.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

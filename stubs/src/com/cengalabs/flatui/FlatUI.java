// Stand-in for the FlatUI library (com.cengalabs.flatui.FlatUI): log-only.
package com.cengalabs.flatui;

import android.content.Context;
import android.util.Log;

public class FlatUI {

    public static void initDefaultValues(Context context) {
        Log.d("FlatUI", "initDefaultValues");
    }
}

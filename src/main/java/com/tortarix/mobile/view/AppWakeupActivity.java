/*
 * Activity that adds no setup of its own; it only keeps its stored intent current when it is
 * reused.
 */
package com.tortarix.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppWakeupActivity extends Activity {
	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launching one.
        setIntent(intent);
    }
}

/*
 * Builds the layout in code: a version line from the string resource setting_version, formatted
 * with the package's versionName, above a log-out button that finishes this activity and then asks
 * ApplicationStack to reset.
 */
package com.tortarix.mobile.view.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.PackageHelper;

/**
 * The settings screen: the app's version and a log-out button, which closes the screen and resets
 * the stack (every session cleared, the start action run again).
 */
public class MainSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageHelper packageHelper = new PackageHelper(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView version = new TextView(this);
        // Stays empty when the package info lookup fails, so the version line still shows.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Looked up by name, so setting_version must hold one format argument for the version
        // name.
        version.setText(getString(packageHelper.string("setting_version"), versionName));
        layout.addView(version);
        Button logout = new Button(this);
        // The button's text is the resource setting_logout, found by name like the version line.
        logout.setText(packageHelper.string("setting_logout"));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ApplicationStack.stack().processResetStack();
            }
        });
        layout.addView(logout);
        setContentView(layout);
    }
}

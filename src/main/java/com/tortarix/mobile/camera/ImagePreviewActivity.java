/*
 * A preview screen that shows the captured image and reports the user's choice to the activity
 * that started it, through the result code and, when accepted, the same bytes under "data".
 */
package com.tortarix.mobile.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tortarix.mobile.util.PackageHelper;

/**
 * Shows the JPEG of the byte[] extra "data". Accepting it sets RESULT_ACCEPTED with the same
 * "data"; retaking (or going back) ends with RESULT_CANCELED.
 */
public class ImagePreviewActivity extends Activity {

    /**
     * A result code of its own, so the caller can tell acceptance from RESULT_OK.
     */
    public static final int RESULT_ACCEPTED = 34952;

    private byte[] data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageHelper ph = new PackageHelper(this);
        setContentView(ph.layout("image_preview"));
        // The "data" extra is required: without it, data.length below throws.
        data = getIntent().getByteArrayExtra("data");
        ImageView image = (ImageView) findViewById(ph.id("preview_image"));
        image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

        findViewById(ph.id("preview_accept")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Returns the very bytes it received, so the caller needs nothing more to use the
                // accepted image.
                i.putExtra("data", data);
                setResult(RESULT_ACCEPTED, i);
                finish();
            }
        });
        findViewById(ph.id("preview_retake")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

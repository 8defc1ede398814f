package com.tortarix.mobile.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A control on the capture screen whose picture shows its current state, such as the flash mode.
 */
public class CameraSwitcher extends ImageView {

    public CameraSwitcher(Context context, Bitmap bm) {
        super(context);
        setBM(bm);
    }

    public void setBM(Bitmap bm) {
        this.setImageBitmap(bm);
    }
}

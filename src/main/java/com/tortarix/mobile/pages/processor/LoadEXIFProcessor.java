package com.tortarix.mobile.pages.processor;

import android.media.ExifInterface;

import com.tortarix.mobile.pages.ActionProcessor;

import org.json.JSONObject;

/**
 * Reads the EXIF data of the image file at args "path" into result: width, height, orientation,
 * datetime, make, model and, when present, latitude and longitude.
 */
public class LoadEXIFProcessor extends ActionProcessor {
    public LoadEXIFProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        ExifInterface exif = new ExifInterface(args.getString("path"));
        result.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        result.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        result.put("orientation", exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
        result.put("datetime", exif.getAttribute(ExifInterface.TAG_DATETIME));
        result.put("make", exif.getAttribute(ExifInterface.TAG_MAKE));
        result.put("model", exif.getAttribute(ExifInterface.TAG_MODEL));
        float[] latLong = new float[2];
        if (exif.getLatLong(latLong)) {
            result.put("latitude", latLong[0]);
            result.put("longitude", latLong[1]);
        }
    }
}

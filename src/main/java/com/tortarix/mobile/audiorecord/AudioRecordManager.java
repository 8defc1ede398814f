package com.tortarix.mobile.audiorecord;

import android.content.Context;

import com.tortarix.mobile.util.ImageCollection;
import com.tortarix.mobile.util.PackageHelper;

/**
 * The recorder screens' manager (a singleton). Their controls draw from the shared
 * ImageCollection, which it makes ready.
 */
public class AudioRecordManager {

    private static AudioRecordManager manager;

    public static synchronized AudioRecordManager manager() {
        if (manager == null) {
            manager = new AudioRecordManager();
        }
        return manager;
    }

    /**
     * Loads the shared ImageCollection from this app's resources unless it is loaded already.
     */
    public void initImageCollection(Context context) {
        if (ImageCollection.collection() == null) {
            ImageCollection.initImageCollection(context, new PackageHelper(context));
        }
    }
}

/*
 * Builds a centre-cropped ImageView in code, taking its drawable by name through PackageHelper, so
 * the image is whichever resource of that name the app package holds.
 */
package com.tortarix.mobile.view.loading;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortarix.mobile.util.PackageHelper;

/**
 * The loading screen: the drawable "loading_image" over the whole window.
 */
public class ImageLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(new PackageHelper(inflater.getContext()).drawable("loading_image"));
        return image;
    }
}

/*
 * Puts the plain loading fragment as a child into a FrameLayout with a generated id, then checks
 * on the main thread once a second until the advert images are ready. On success a ViewFlipper of
 * those images is stacked over the child and checking stops. Destroying the view also stops the
 * checks.
 */
package com.tortarix.mobile.view.loading;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.tortarix.mobile.adv_loading.AdvImage;
import com.tortarix.mobile.adv_loading.AdvLoadingManager;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;

import java.sql.SQLException;

/**
 * The loading screen when info.json has adv_loading: the plain loading image (ImageLoadingFragment)
 * until AdvLoadingManager reports every advert image ready, then the images in turn.
 */
public class AdvLoadingFragment extends Fragment {
    static final long CHECK_MS = 1000;
    static final int FLIP_MS = 3000;

    FrameLayout root;
    ViewFlipper flipper;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while the images are not shown, so a true result ends the loop.
     */
    final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!showAdvImagesIfReady()) {
                handler.postDelayed(this, CHECK_MS);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        // A child fragment's container needs an id, and a generated one cannot clash with the
        // layout's ids.
        root.setId(View.generateViewId());
        getChildFragmentManager().beginTransaction().add(root.getId(), new ImageLoadingFragment()).commit();
        // The first check runs at once, so ready images show without waiting a second.
        check.run();
        return root;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(check);
        super.onDestroyView();
    }

    /**
     * Puts the advert images over the loading image once they are all stored; returns whether they
     * are shown.
     */
    boolean showAdvImagesIfReady() {
        AdvLoadingManager manager = AdvLoadingManager.manager();
        ContentNode node = ContentNode.app();
        // A missing manager or content node counts as not ready, and the check is tried again.
        if (manager == null || node == null || !manager.isAllAdvImagesReady()) {
            return false;
        }
        flipper = new ViewFlipper(root.getContext());
        for (AdvImage advImage : manager.getAdvImages()) {
            try {
                Content c = node.load(advImage.image);
                // An image not stored or failing to load is skipped; if every one is skipped the
                // empty flipper is still added and true returned.
                if (c == null || !c.isReady()) {
                    continue;
                }
                ImageView image = new ImageView(root.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(BitmapFactory.decodeFile(node.contentFileFromContent(c).getFile().getPath()));
                flipper.addView(image);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Each image stays 3000 ms before the next.
        flipper.setFlipInterval(FLIP_MS);
        flipper.setAutoStart(true);
        root.addView(flipper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }
}

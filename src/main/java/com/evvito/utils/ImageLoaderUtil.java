/*
 * Displays an image url in an ImageView through the shared ImageLoader that AppContext.onCreate
 * sets up.
 */
package com.evvito.utils;

import android.widget.ImageView;

import com.evvito.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads network images into views.
 */
public class ImageLoaderUtil {
    /**
     * Null or empty urls and failed loads both show image_headblack; loaded images are kept in
     * memory.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.mipmap.image_headblack)
            .showImageOnFail(R.mipmap.image_headblack)
            .cacheInMemory(true)
            .build();

    public static void courseImageLoader(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}

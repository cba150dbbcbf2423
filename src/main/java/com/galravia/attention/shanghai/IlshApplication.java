/*
 * Configures the shared image loader once, when the application process starts and before any
 * screen can ask it for images; its default display options keep loaded images in both the memory
 * and the disk cache.
 */
package com.galravia.attention.shanghai;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the image loader that Welcome, Main and Weather take from ImageLoader.getInstance().
 */
public class IlshApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Images are cached unless a caller's options say otherwise, as Weather's do.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisk(true).build())
				.build());
	}
}

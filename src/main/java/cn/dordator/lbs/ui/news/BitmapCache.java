/*
 * Loads album thumbnails off the UI thread and keeps decoded bitmaps in an LruCache keyed by file
 * path. loadImage records which key each view should show, serves a cached bitmap at once, or else
 * clears the view and decodes in the background, posting the result back to the UI thread. show
 * applies a bitmap only while the view still wants that key.
 */
package cn.dordator.lbs.ui.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import cn.dordator.lbs.common.ImageUtils;
import cn.dordator.lbs.common.Q;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 相册缩略图: 在后台读取 (有缩略图文件时读缩略图, 否则把原图缩成 size dp 见方), 读过的留在内存里.
 */
public class BitmapCache {
	public interface Callback {
		void onLoaded(ImageView imageView, Bitmap bitmap);
	}

	private final int size;
	/**
	 * LruCache's default sizeOf counts entries, so this holds up to 100 bitmaps, whatever their
	 * byte size.
	 */
	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(100);
	/** The image each view is to show. */
	private final Map<ImageView, String> shown = new WeakHashMap<ImageView, String>();

	public BitmapCache(int size) {
		this.size = size;
	}

	/**
	 * Shows the image in the view once it is read; a view reused for another image in the meantime
	 * keeps the later one.
	 */
	public void loadImage(final ImageView imageView, final String thumbnailPath, final String imagePath,
			final Callback callback) {
		// The thumbnail's path is the key when one is given, else the original's path.
		final String key = TextUtils.isEmpty(thumbnailPath) ? imagePath : thumbnailPath;
		shown.put(imageView, key);
		Bitmap cached = key == null ? null : bitmaps.get(key);
		if (cached != null) {
			show(imageView, key, cached, callback);
			return;
		}
		// Clears the previous picture so a reused view shows nothing stale while loading.
		imageView.setImageBitmap(null);
		// The size in dp becomes the pixel edge of the square the original is scaled into.
		final int px = AQUtility.dip2pixel(imageView.getContext(), size);
		Q.runInBackground(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (!TextUtils.isEmpty(thumbnailPath) && new File(thumbnailPath).exists()) {
						bitmap = BitmapFactory.decodeFile(thumbnailPath);
					} else if (imagePath != null && new File(imagePath).exists()) {
						bitmap = ImageUtils.loadScaledBitmap(imagePath, px, px, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When no file exists or decoding fails, nothing is cached or posted and the view
				// stays empty.
				if (bitmap != null) {
					bitmaps.put(key, bitmap);
					final Bitmap loaded = bitmap;
					Q.runOnUiThread(null, new Runnable() {
						@Override
						public void run() {
							show(imageView, key, loaded, callback);
						}
					});
				}
			}
		});
	}

	private void show(ImageView imageView, String key, Bitmap bitmap, Callback callback) {
		// A load for an earlier key that finishes late is dropped here; the key is never null on
		// this path.
		if (key.equals(shown.get(imageView))) {
			imageView.setImageBitmap(bitmap);
			if (callback != null) {
				callback.onLoaded(imageView, bitmap);
			}
		}
	}
}

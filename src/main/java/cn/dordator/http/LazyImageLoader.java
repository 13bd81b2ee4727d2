package cn.dordator.http;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.URLs;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

/**
 * Loads images through android-query, as the version does: a bitmap already in memory is given
 * at once, any other one is fetched and handed to the callback.
 */
public class LazyImageLoader {
	public interface ImageLoaderCallback {
		void imageLoaded(String url, Bitmap bitmap);
	}

	public Bitmap loadImage(String url, ImageLoaderCallback callback) {
		Bitmap bitmap = BitmapAjaxCallback.getMemoryCached(URLs.rewrite(url), 0);
		if (bitmap == null) {
			load(url, callback);
		}
		return bitmap;
	}

	public void load(final String url, final ImageLoaderCallback callback) {
		BitmapAjaxCallback ajax = new BitmapAjaxCallback() {
			@Override
			protected void callback(String rewritten, ImageView none, Bitmap bitmap, AjaxStatus status) {
				if (bitmap != null && callback != null) {
					callback.imageLoaded(url, bitmap);
				}
			}
		};
		ajax.url(URLs.rewrite(url)).memCache(true).fileCache(true).async(AppContext.instance);
	}
}

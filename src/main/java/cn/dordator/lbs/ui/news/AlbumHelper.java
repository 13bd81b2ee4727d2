/*
 * Reads the device's images from the media store, grouped by album, and keeps the result in one
 * shared instance until a refresh. load first maps image ids to thumbnail paths, then walks every
 * image newest first, creating each album the first time its bucket id appears and filling the id
 * index that getImageItem reads. getImageBuckets and getImageItem are synchronized over this
 * cached state, while getImageIdByPath queries the media store afresh on each call.
 */
package cn.dordator.lbs.ui.news;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取媒体库中的图片, 按相册 (bucket) 分组. 结果保留到下一次刷新.
 */
public class AlbumHelper {
	private static AlbumHelper instance;

	/**
	 * The application context, so the shared instance does not keep alive the activity that first
	 * asked for it.
	 */
	private final Context context;
	private List<ImageBucket> buckets;
	private final Map<String, ImageItem> items = new HashMap<String, ImageItem>();

	private AlbumHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AlbumHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AlbumHelper(context);
		}
		return instance;
	}

	/**
	 * The albums, read again from the media store when refresh is set or nothing was read yet.
	 */
	public synchronized List<ImageBucket> getImageBuckets(boolean refresh) {
		// Without refresh, the same list object from the last load is returned again.
		if (refresh || buckets == null) {
			load();
		}
		return buckets;
	}

	/**
	 * The image of the media store id, or null.
	 */
	public synchronized ImageItem getImageItem(String imageId) {
		// Loads on first use so a lookup works before any album list was asked for; images added
		// later are found only after getImageBuckets(true).
		if (buckets == null) {
			load();
		}
		return items.get(imageId);
	}

	/**
	 * The media store id of the image file, or -1.
	 */
	public long getImageIdByPath(String path) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { path }, null);
		// Stays -1 when the query returns no cursor or no row has that DATA path.
		long id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	private void load() {
		Map<String, String> thumbnails = new HashMap<String, String>();
		// Thumbnail paths keyed by image id, joined to the images below.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				thumbnails.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		// LinkedHashMap keeps albums in the order their first row appears; since rows come newest
		// first, the album holding the most recent image comes first.
		Map<String, ImageBucket> byId = new LinkedHashMap<String, ImageBucket>();
		// items is emptied and refilled in place, while buckets is replaced whole at the end.
		items.clear();
		cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageBucket bucket = byId.get(cursor.getString(1));
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cursor.getString(2);
					byId.put(cursor.getString(1), bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = cursor.getString(3);
				// Null when the image has no thumbnail row.
				item.thumbnailPath = thumbnails.get(item.imageId);
				bucket.imageList.add(item);
				bucket.count++;
				items.put(item.imageId, item);
			}
			cursor.close();
		}
		buckets = new ArrayList<ImageBucket>(byId.values());
	}
}

/*
 * Decodes, scales, rotates, saves and sniffs bitmaps through stateless static helpers. Loading
 * goes through BitmapFactory with RGB_565 and purgeable options, and the load methods print and
 * swallow failures, including OutOfMemoryError, returning null instead. The resizing methods
 * (fitBitmap, cropCenterBitmap, stretchBitmap) each build a Matrix that maps the source rectangle
 * onto a target, then draw through a filtering Canvas into a new RGB_565 bitmap. loadScaledBitmap
 * chains a subsampled decode into cropCenterBitmap. Helpers that need resources but take no
 * Context read the shared AppContext.instance, so it must be set before they run.
 */
package cn.dordator.lbs.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Format;

import com.androidquery.util.AQUtility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public class ImageUtils {
	public static final String MNT_SDCARD_PATH = "/mnt/sdcard";
	public static final String SDCARD_PATH = "/sdcard";
	public static final int MODE_FIT = 0;
	public static final int MODE_FILL = 1;
	public static final int MODE_CROP = 2;

	/**
	 * Stores the bitmap as a maximum-quality JPEG in the app's private files directory under
	 * fileName.
	 */
	public static void saveBitmap(Context context, String fileName, Bitmap bitmap)
			throws IOException {
		saveBitmapToInternal(context, fileName, bitmap, 100);
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes subsampled,
	 * and the result is center-cropped to exactly reqWidth by reqHeight.
	 */
	public static Bitmap loadScaledBitmap(String pathName, int reqWidth,
			int reqHeight, boolean keepProportion) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// This is the larger of the two shrink ratios, truncated: a 4000x3000 file requested at
		// 400x400 gives max(10.0, 7.5) = 10, and a file smaller than the request truncates to 0.
		options.inSampleSize = (int) Math.max(options.outWidth * 1.0
				/ reqWidth, options.outHeight * 1.0 / reqHeight);

		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		if (bitmap == null)
			return null;

		// The subsampled decode is only near the requested size, so cropCenterBitmap produces the
		// exact dimensions; the intermediate is recycled at once because only the copy is
		// returned.
		Bitmap scaled = cropCenterBitmap(bitmap, new int[] { reqWidth, reqHeight });
		bitmap.recycle();

		return scaled;
	}

	/**
	 * A null bitmap does nothing and creates no file; otherwise MODE_PRIVATE replaces any existing
	 * file of that name.
	 */
	public static void saveBitmapToInternal(Context context, String fileName,
			Bitmap bitmap, int quality) throws IOException {
		if (bitmap != null) {
			FileOutputStream fos = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			try {
				// Compresses into memory first so the file receives the whole JPEG in one write.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				fos.write(baos.toByteArray());
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * Uses the same JPEG encoding as saveBitmapToInternal, but writes to any path through a
	 * 512-byte buffer; the stream is closed even when compress or write throws, and the
	 * IOException still propagates.
	 */
	public static void saveBitmapToFile(String pathName, Bitmap bitmap,
			int quality) throws IOException {
		if (bitmap != null) {
			OutputStream outStream = new BufferedOutputStream(
					new FileOutputStream(pathName), 512);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				outStream.write(baos.toByteArray());
				outStream.flush();
			} finally {
				outStream.close();
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or too large to decode; the stream is
	 * closed in every case.
	 */
	public static Bitmap loadBitmapFromInternal(Context context, String fileName) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = context.openFileInput(fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888;
			// loadBitmapFromAssets and loadBitmapFromFile use the same options.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
					options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(fis);
		}
		return bitmap;
	}

	/**
	 * Returns a bitmap only for a BitmapDrawable; any other drawable type, or null, gives null.
	 */
	public static Bitmap getBitmapFromResource(Context context, int resId) {
		Drawable bd = context.getResources().getDrawable(
				resId);
		if (bd != null && bd instanceof BitmapDrawable)
			return ((BitmapDrawable) bd).getBitmap();
		return null;

	}

	/**
	 * Has the same decoding options and null-on-failure behaviour as loadBitmapFromInternal, but
	 * reads the named file from the APK assets.
	 */
	public static Bitmap loadBitmapFromAssets(Context context, String fileName) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = context.getAssets().open(fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(is);
		}
		return bitmap;
	}

	/**
	 * Behaves like loadBitmapFromInternal, but for an arbitrary File.
	 */
	public static Bitmap loadBitmapFromFile(File file) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
					options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(fis);
		}
		return bitmap;
	}

	/**
	 * Formats the current time with Format.FMT_DATE_FILENAME, for building file names.
	 */
	public static String getTimestampFileName() {
		return Format.FMT_DATE_FILENAME.format(new Timestamp(System
				.currentTimeMillis()));
	}

	/**
	 * Ends with a separator so callers can append a file name directly.
	 */
	public static String getAppStorageDir() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ "ExampleApp" + File.separator;
	}

	/**
	 * Uses the application's Resources, so the drawable takes their display density.
	 */
	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		BitmapDrawable bd = new BitmapDrawable(AppContext.instance
				.getResources(), bitmap);
		return bd;
	}

	/**
	 * w and h are in dip and are converted to pixels for the bitmap size; the drawable is
	 * stretched over the whole bitmap, and the RGB_565 result has no alpha channel.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, float w, float h) {
		int width = AQUtility.dip2pixel(AppContext.instance, w);
		int height = AQUtility.dip2pixel(AppContext.instance, h);
		drawable.setBounds(new Rect(0, 0, width, height));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Sniffs the file's leading bytes; a null or missing file, or any read error, gives null.
	 */
	public static String getMimeTypeFromFile(File file) {
		String mime = null;
		if (file != null && file.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				mime = getMimeTypeFromStream(is);
			} catch (IOException e) {
				;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						;
					}
				}
			}
		}
		return mime;
	}

	/**
	 * Reads up to 8 bytes, the length of the longest signature checked (PNG), and consumes them,
	 * so the caller's stream position moves on; bytes the read does not fill stay zero. A null
	 * stream or an IOException gives null.
	 */
	public static String getMimeTypeFromStream(InputStream is) {
		String mime = null;
		byte data[] = null;
		if (is != null) {
			try {
				data = new byte[8];
				is.read(data);
				mime = getMimeTypeFromBytes(data);
			} catch (IOException e) {
				;
			}
		}
		return mime;
	}

	/**
	 * Signatures are tried in the order JPEG, GIF, PNG, BMP, and the first match wins; unknown or
	 * too-short input gives null.
	 */
	public static String getMimeTypeFromBytes(byte[] b) {
		if (isJpeg(b)) {
			return "image/jpeg";
		} else if (isGif(b)) {
			return "image/gif";
		} else if (isPng(b)) {
			return "image/png";
		} else if (isBmp(b)) {
			return "application/x-bmp";
		} else {
			return null;
		}
	}

	/**
	 * Each signature check tests the array length first, so short arrays return false instead of
	 * throwing.
	 */
	private static boolean isJpeg(byte[] b) {

		return b.length >= 2 && (b[0] == ((byte) 0xFF))
				&& (b[1] == ((byte) 0xD8));
	}

	private static boolean isGif(byte[] b) {
		// Accepts both the "GIF87a" and "GIF89a" headers.
		return b.length >= 6 && b[0] == ((byte) 'G') && b[1] == ((byte) 'I')
				&& b[2] == ((byte) 'F') && b[3] == ((byte) '8')
				&& (b[4] == ((byte) '7') || b[4] == ((byte) '9'))
				&& b[5] == ((byte) 'a');
	}

	private static boolean isPng(byte[] b) {
		// Requires all 8 bytes of the PNG signature.
		return b.length >= 8 && b[0] == ((byte) 137) && b[1] == ((byte) 80)
				&& b[2] == ((byte) 78) && b[3] == ((byte) 71)
				&& b[4] == ((byte) 13) && b[5] == ((byte) 10)
				&& b[6] == ((byte) 26) && b[7] == ((byte) 10);
	}

	private static boolean isBmp(byte[] b) {

		// Checks only the two-byte "BM" prefix.
		return b.length >= 2 && b[0] == ((byte) 'B') && b[1] == ((byte) 'M');
	}

	/**
	 * w and h are pixels here, not dip as in drawableToBitmap; the cast throws ClassCastException
	 * if resId is not a nine-patch.
	 */
	public static Bitmap getNinePatchBitmap(int resId, int w, int h) {

		NinePatchDrawable npd = (NinePatchDrawable) AppContext.instance
				.getResources().getDrawable(resId);
		return drawNinePatchToBitmap(npd, w, h);
	}

	/**
	 * Renders the nine-patch stretched to w by h into a new RGB_565 bitmap; a null drawable yields
	 * null.
	 */
	public static Bitmap drawNinePatchToBitmap(NinePatchDrawable npd, int w,
			int h) {
		Bitmap bitmap = null;
		if (npd == null)
			bitmap = null;
		else {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			npd.setBounds(0, 0, w, h);
			npd.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * For quarter turns the output's width and height swap: a 400x300 bitmap rotated by 90 becomes
	 * 300x400, with the pivot taken at (150, 200).
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();

		int w = x, h = y;

		if (angle % 180 == 0) {
			w = x;
			h = y;
		} else {
			w = y;
			h = x;
		}

		Matrix mtx = new Matrix();
		mtx.postRotate(angle, w / 2, h / 2);
		// the source rectangle is the whole bitmap; createBitmap sizes the rotated result itself
		return Bitmap.createBitmap(bitmap, 0, 0, x, y, mtx, false);
	}

	/**
	 * Calls fitBitmap with isFill false, so the output is the scaled image's own size, with no
	 * padding.
	 */
	public static Bitmap centerFitBitmap(Bitmap bitmap, int[] dimen) {

		return fitBitmap(bitmap, dimen, false);
	}

	/**
	 * Scales by the larger shrink ratio so the whole image fits inside dimen. For 800x600 into
	 * 400x400, scale = max(2.0, 1.5) = 2.0, so sw = 400 and sh = 300. Without isFill the result is
	 * 400x300. With isFill it is 400x400, and ScaleToFit.CENTER centres the image 50 pixels from
	 * the top and bottom.
	 */
	public static Bitmap fitBitmap(Bitmap bitmap, int[] dimen, boolean isFill) {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int desWidth = dimen[0];
		int desHeight = dimen[1];

		double scale = Math.max(origWidth * 1.0 / desWidth, origHeight * 1.0
				/ desHeight);
		int sw = (int) Math.round(origWidth / scale);
		int sh = (int) Math.round(origHeight / scale);
		int x = Math.round((desWidth - sw) / 2);
		int y = Math.round((desHeight - sh) / 2);
		int desRectWidth = sw;
		int desRectHeight = sh;
		if (isFill) {
			desRectWidth = desWidth;
			desRectHeight = desHeight;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(
				new RectF(0, 0, origWidth, origHeight),
				new RectF(0, 0, desRectWidth, desRectHeight),
				Matrix.ScaleToFit.CENTER);


		Bitmap desBitmap = Bitmap.createBitmap(desRectWidth, desRectHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(desBitmap);
		// Requests bitmap filtering for draws on this canvas, for smoother scaling.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(bitmap, matrix, null);

		return desBitmap;
	}

	/**
	 * Scales by the smaller ratio so the image covers dimen, then centres it and crops the
	 * overflow. For 800x600 to 200x200, scale = min(4.0, 3.0) = 3.0, sw = round(266.67) = 267 and
	 * sh = 200. Then x = (200 - 267) / 2 = -33 by integer division and y = 0, so 33 columns are
	 * cut from the left and 34 from the right.
	 */
	public static Bitmap cropCenterBitmap(Bitmap bitmap, int[] dimen) {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int desWidth = dimen[0];
		int desHeight = dimen[1];

		double scale = Math.min(origWidth * 1.0 / desWidth, origHeight * 1.0
				/ desHeight);

		int sw = (int) Math.round(origWidth / scale);
		int sh = (int) Math.round(origHeight / scale);
		int x = Math.round((desWidth - sw) / 2);
		int y = Math.round((desHeight - sh) / 2);

		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, origWidth, origHeight),
				new RectF(0, 0, sw, sh), Matrix.ScaleToFit.CENTER);

		// A negative x or y shifts the scaled image so the overflow falls off the canvas on both
		// sides.
		matrix.postTranslate(x, y);

		Bitmap desBitmap = Bitmap
				.createBitmap(desWidth, desHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(desBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(bitmap, matrix, null);

		return desBitmap;
	}

	/**
	 * Ignores aspect ratio: ScaleToFit.FILL scales each axis separately so the image exactly fills
	 * dimen.
	 */
	public static Bitmap stretchBitmap(Bitmap bitmap, int[] dimen) {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int desWidth = dimen[0];
		int desHeight = dimen[1];

		double scaleW = origWidth * 1.0 / desWidth;
		double scaleH = origHeight * 1.0 / desHeight;

		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, origWidth, origHeight),
				new RectF(0, 0, desWidth, desHeight), Matrix.ScaleToFit.FILL);


		Bitmap desBitmap = Bitmap
				.createBitmap(desWidth, desHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(desBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(bitmap, matrix, null);

		return desBitmap;
	}

	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. Each mirrored variant is folded
	 * into a rotation and the flip is dropped. A missing or non-numeric tag, or an unreadable
	 * file, gives 0.
	 */
	public static int readExifRotation(String path) {
		int rotation = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			String temp = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (!TextUtils.isEmpty(temp)
					&& Format.FMT_STRING_NUMERIC.matcher(temp).matches()) {
				rotation = Integer.parseInt(temp);
				// unknown orientation values are returned as read
				switch (rotation) {
				case ExifInterface.ORIENTATION_NORMAL:
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			rotation = 0;
		}
		return rotation;
	}
}

/*
 * Grid picker that shows chosen photos as square cells next to an add button. The add button
 * offers camera or gallery and starts a picker activity with request code 770, passing the limit
 * and the media ids already loaded; the host activity must hand its result to handlePickerResult.
 * The returned ids replace the current cells with placeholders, then a background task loads each
 * thumbnail and a size-capped JPEG of the file and drops the images that fail. Loaded cells remove
 * themselves when tapped, and getSelectedImages returns only images whose bytes finished loading.
 */
package cn.dordator.lbs.widget.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dordator.lbs.AppException;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.base.Image;
import cn.dordator.lbs.widget.CombinedBaseView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class ImageSelector extends CombinedBaseView {

	/**
	 * Grid geometry: columnCount cells per row with spacing pixels between them; itemSize is
	 * derived from both in configureSize.
	 */
	private int columnCount = 5;
	private int maxSelectCount = 9;
	private View addButton;
	private int spacing = 4;
	private int itemSize;
	private int maxImageWidth;
	private int maxImageHeight;

	public ImageSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContainerWidth(int containerWidth) {
		configureSize(containerWidth, 480, 480);
	}

	public void configureSize(int containerWidth, int maxWidth, int maxHeight) {
		maxImageWidth = maxWidth;
		maxImageHeight = maxHeight;

		// Integer division of the width left after the gaps; a container width of 500 gives (500 -
		// 4 * 4) / 5 = 96. addButton must already be set by onViewInflated, or the next line
		// throws.
		itemSize = (containerWidth - (columnCount - 1) * spacing)
				/ columnCount;
		ViewGroup.LayoutParams layoutParams = addButton.getLayoutParams();
		layoutParams.width = itemSize;
		layoutParams.height = itemSize;
		addButton.setLayoutParams(layoutParams);
	}

	public List<Image> getSelectedImages() {
		List<Image> images = new ArrayList<>();
		GridLayout gridLayout = (GridLayout) query.find(R.id.container)
				.getView();
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			View child = gridLayout.getChildAt(i);
			// Children without an Image tag are skipped, and images whose bytes have not loaded,
			// or failed to load, are left out.
			if (!(child.getTag() instanceof Image)) {
				continue;
			}
			Image image = (Image) child.getTag();
			if (image.getBytes() != null) {
				images.add(image);
			}
		}
		return images;
	}

	@Override
	protected void onViewInflated(Context context) {
		addButton = query.find(R.id.btn_add_image).getView();
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = UIHelper
						.createAlertDialogBuilder(getContext());
				builder.setTitle("照片选择");
				builder.setItems(new String[] { "从相机拍摄", "从图库选取" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setComponent(Q
										.componentName(".ui.news.ImagePickerActivity"));
								// The picker receives the selection limit and the ids of images
								// already loaded, unboxed into a long array.
								intent.putExtra("max_picker", maxSelectCount);
								intent.putExtra(
										"media_id",
										ArrayUtils.toPrimitive(Q
												.collectValues(getSelectedImages(),
														"getMediaId",
														Long.class).toArray(new Long[0])));
								if (which == 0) {
									intent.putExtra("with_camera", true);
								}
								((Activity) getContext())
										.startActivityForResult(intent, 770);
							}
						}).show();
			}
		});
	}

	public void handlePickerResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 770, the code used to start the picker, are handled; the
		// media_id extra may be a single number or a long array.
		if (Activity.RESULT_OK == resultCode && 770 == requestCode) {
			Object ids = data.getExtras().get("media_id");
			if (ids instanceof Number) {
				setImages(new long[] { ((Number) ids).longValue() });
			} else {
				setImages((long[]) ids);
			}
		}
	}

	private ImageView createImageView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.bg_image);
		imageView.setPadding(2, 2, 2, 2);
		// Each cell starts with a placeholder at the current itemSize, which is 0 until
		// configureSize has run.
		imageView.setImageResource(R.drawable.noimg1);

		GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
		layout.height = itemSize;
		layout.width = itemSize;
		imageView.setLayoutParams(layout);

		return imageView;
	}

	private void setImages(long[] imageIds) {
		List<ImageView> imageViews = new ArrayList<>();

		// Each id gets a cell tagged with an Image that holds only the media id; uri and bytes are
		// filled in by loadThumbnails.
		for (long mediaId : imageIds) {
			ImageView imageView = createImageView();
			Image image = new Image();
			image.setMediaId(mediaId);
			imageView.setTag(image);
			imageViews.add(imageView);
		}
		showImages(imageViews);

		// Thumbnail queries, decoding and compression run off the UI thread; view changes from
		// there are posted back with runOnUiThread.
		Q.runInBackground(new Runnable() {

			@Override
			public void run() {
				loadThumbnails();
			}
		});

	}

	private void loadThumbnails() {
		GridLayout imagesContainer = (GridLayout) query.find(R.id.container)
				.getView();

		// Walks children from last to first; removing a child only shifts those after it, which
		// have already been visited.
		for (int i = imagesContainer.getChildCount() - 1; i >= 0; i--) {
			final ImageView imageView = (ImageView) imagesContainer
					.getChildAt(i);
			Image image = (Image) imageView.getTag();
			if (!(imageView instanceof ImageView) || !(image instanceof Image)) {
				continue;
			}
			// 读取MICRO_KIND缩略图及原图路径
			Bitmap tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(
					getContext().getContentResolver(), image.getMediaId(),
					MediaStore.Images.Thumbnails.MICRO_KIND, null);

			Cursor cursor = MediaStore.Images.Media.query(getContext()
					.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA },
					MediaStore.Images.Media._ID + "=?",
					new String[] { image.getMediaId() + "" }, null);
			// A missing thumbnail or no matching media row drops the cell; the cursor is closed
			// here or after the path is read.
			if (tmpBitmap == null || cursor == null || !cursor.moveToNext()) {
				if (cursor != null) {
					cursor.close();
				}
				removeImageView(imagesContainer, imageView);
				continue;
			}

			final Bitmap bitmap = tmpBitmap;
			String path = cursor.getString(0);
			cursor.close();

			byte[] imageBytes;
			try {
				// A failure to decode or compress the file also drops the cell, so
				// getSelectedImages never sees it.
				imageBytes = loadImageBytes(path);
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
				e.printStackTrace();
				removeImageView(imagesContainer, imageView);

				continue;
			}
			image.setUri(Uri.fromFile(new File(path)));
			image.setBytes(imageBytes);

			Q.runOnUiThread((Activity) getContext(), new Runnable() {

				@Override
				public void run() {
					imageView.setImageBitmap(bitmap);
					// 点击已加载的图片将其移除
					imageView.setClickable(true);
					UIHelper.attachTouchEffect(imageView);
					// Placeholders never get this listener, so only cells that finished loading
					// can be removed by tapping.
					Q.query(imageView).clicked(removeClickListener);
				}
			});
		}

	}

	private void removeImageView(final GridLayout container,
			final ImageView imageView) {
		Q.runOnUiThread((Activity) getContext(), new Runnable() {

			@Override
			public void run() {
				container.removeView(imageView);
				updateMargins();
			}
		});
	}

	/**
	 * Decodes the file downsampled to maxImageWidth by maxImageHeight and compresses it to JPEG;
	 * both failures surface as AppException.
	 */
	private byte[] loadImageBytes(final String path) throws AppException {
		Bitmap bitmap = UIHelper.decodeSampledBitmap(path, maxImageWidth,
				maxImageHeight);
		if (bitmap == null) {
			throw new AppException("fetch image error");
		}
		byte[] imageBytes;
		try {
			imageBytes = UIHelper.compressToJpegBytes(bitmap);
		} catch (IOException e) {
			throw new AppException(e.getMessage());
		}

		return imageBytes;
	}

	private void showImages(List<ImageView> imageViews) {
		GridLayout imagesContainer = (GridLayout) query.find(R.id.container)
				.getView();

		// Removes every child except the last, which stays at the end while the new cells are
		// inserted ahead of it in order.
		imagesContainer.removeViews(0, imagesContainer.getChildCount() - 1);
		for (int i = 0; i < imageViews.size(); i++) {
			imagesContainer.addView(imageViews.get(i), i);
		}
		updateMargins();
	}

	private void updateMargins() {
		GridLayout gridLayout = (GridLayout) query.find(R.id.container)
				.getView();

		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			View view = gridLayout.getChildAt(i);
			int left = 0;
			int top = 0;
			// A cell gets left spacing unless it starts a row and top spacing unless it is in the
			// first row; with 5 columns child 5 gets (0, 4) and child 7 gets (4, 4).
			if (i % columnCount != 0) {
				left = spacing;
			}
			if (i >= columnCount) {
				top = spacing;
			}
			GridLayout.LayoutParams layoutParams = Q
					.cast(view.getLayoutParams());
			layoutParams.setMargins(left, top, 0, 0);
			view.setLayoutParams(layoutParams);
		}
	}

	private View.OnClickListener removeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Margins are recomputed after the removal because every later cell moves up one
			// position.
			GridLayout gridLayout = (GridLayout) v.getParent();
			gridLayout.removeView(v);
			updateMargins();
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.widget_image_selector;
	}

}

/*
 * Lets the user pick images from the device's media store, or take a new photo, and returns the
 * chosen media ids to the caller under "media_id". onCreate sets up the bucket list, a content
 * grid for one bucket, a camera row and a strip of chosen images, then runs loadTask in the
 * background. loadTask loads the buckets and then, on the UI thread, fills the list, the camera
 * row and the strip. Each toggle or remove changes selectedIds, and refreshSelected redraws the
 * strip, the check marks and the submit counter from it. With max_picker 1 the first pick finishes
 * at once with a single long instead of a long array.
 */
package cn.dordator.lbs.ui.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridLayout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.ViewSwitcher;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBarItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择Activity
 */
public class ImagePickerActivity extends BaseActivity
{
	/**
	 * Thumbnail cache for the bucket list and the bucket content grid; selectedBitmapCache below
	 * serves the strip of chosen images and the camera row.
	 */
	BitmapCache gridBitmapCache = new BitmapCache(64);
	BitmapCache selectedBitmapCache = new BitmapCache(96);
	/**用于扫描拍照文件，刷新系统媒体库*/
	private MediaScannerConnection mediaScanner;
	/**
	 * Set before a scan starts and cleared by onScanCompleted; onActivityResult polls it to wait
	 * for the photo to be indexed.
	 */
	boolean scanning = false;
	public final static int REQUEST_IMAGE_CAPTURE = 0x201;
	private List<ImageBucket> buckets;
	/**
	 * Static, so the two-minute reload throttle in loadTask is shared by every instance of this
	 * screen; 0 forces the next load to rescan.
	 */
	private static long lastLoadTime = 0;
	/**
	 * Output file of the last camera launch; kept across recreation through onSaveInstanceState so
	 * onActivityResult can find it.
	 */
	private File cameraFile;
	private ViewGroup selectedContainer;
	/**
	 * Chosen ids in the order they were picked; that order sets both the strip order and the order
	 * of the returned array.
	 */
	private List<Long> selectedIds;
	private int thumbSize;
	private int maxCount;
	private GridLayout thumbGridLayout;
	private LsSimpleAdapter bucketAdapter;
	private LsSimpleAdapter itemAdapter;
	private GridView itemGridView;

	/**
	 * Forces each newly inflated grid cell to be a square of thumbSize; recycled views already
	 * carry these params, so they are only set when convertView is null.
	 */
	class ImageItemAdapter extends LsSimpleAdapter
	{

		public ImageItemAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			if (convertView == null)
			{
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						thumbSize, thumbSize);
				view.setLayoutParams(param);
			}
			return view;
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int dptopx = AQUtility.dip2pixel(getContext2(), 3);
		// Fits five square cells plus five 3 dp gaps across the screen; for example a 1080 px wide
		// screen where 3 dp is 9 px gives (1080 - 45) / 5 = 207 px.
		thumbSize = (AppContext.displayMetrics.widthPixels - 5 * dptopx) / 5;
		selectedIds = new ArrayList<Long>();
		// Defaults to 1, which is single-pick mode: the submit bar is hidden and a tap returns at
		// once.
		maxCount = this.getIntent().getIntExtra("max_picker", 1);
		// 已选择的图片
		long[] tmp = this.getIntent().getLongArrayExtra("media_id");
		// Ids passed in by the caller start out selected, so the strip and counter show them after
		// the first load.
		if (tmp != null && tmp.length > 0)
		{
			for (Long id : tmp)
			{
				selectedIds.add(id);
			}
		}
		setTitle("相册");
		addItem2("取消");
		setContentLayout(R.layout.activity_imagepicker);
		q_().setCustomLayout(
				R.layout.v_actionbar_normal);
		q_().findViewById(R.id.gd_action_bar_home_item).setVisibility(
				View.INVISIBLE);
		selectedContainer = (ViewGroup) aQuery.find(R.id.selected_img_container)
				.getView();
		// The camera button's parent is the grid that showCameraBucketItems fills; the button must
		// stay its first child, since that method clears every child after index 0.
		thumbGridLayout = (GridLayout) aQuery.find(R.id.btn_photo).width(thumbSize, false)
				.height(thumbSize, false)
				.clicked(this, "onHandleCameraClicked").getView()
				.getParent();
		itemAdapter = new ImageItemAdapter(this);
		itemAdapter.setDefaultLayout(R.layout.item_image_picker);
		itemAdapter.setMapping(new String[]
		{ "thumb" }, new int[]
		{ android.R.id.icon });
		itemAdapter.setViewBinder(itemBinder);
		itemGridView = aQuery.find(R.id.grid1)
				.itemClicked(this, "onHandleItemClicked")
				.adapter(itemAdapter).getGridView();
		bucketAdapter = new LsSimpleAdapter(this);
		bucketAdapter.setDefaultLayout(R.layout.item_image_bucket);
		bucketAdapter.setMapping(new String[]
		{ "thumb", "text", "text2" }, new int[]
		{ android.R.id.icon, android.R.id.text1, android.R.id.text2 });
		bucketAdapter.setViewBinder(bucketBinder);
		// Loading is posted to the list view so it starts after the first layout pass, then moves
		// off the UI thread.
		aQuery.find(android.R.id.list)
				.itemClicked(this, "onHandleBucketClicked")
				.adapter(bucketAdapter).getView()
				.post(new Runnable()
				{
					private ProgressDialog dialog;

					@Override
					public void run()
					{
						Q.runInBackground(loadTask);
					}
				});
		updateSubmitButton(selectedIds.size());
		if (maxCount == 1)
		{
			// Single-pick mode needs no submit button, since onHandleToggleClicked finishes on the
			// first tap.
			aQuery.id((View) aQuery.find(R.id.btn_submit).getView().getParent()).gone();
		}
		UIHelper.attachTouchEffect(aQuery.find(R.id.btn_photo).getView());// 拍照按钮的touch效果
		UIHelper.attachTouchEffect(aQuery.find(R.id.btn_submit).getView());
		aQuery.find(R.id.btn_submit).clicked(this,
				"onHandleSubmitClicked");
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null)
		{
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		// 是否启动拍照动作
		if (savedInstanceState == null && this.getIntent().getBooleanExtra("with_camera", false))
		{
			this.onHandleCameraClicked(null);
		}
		// The connection must be connected before onActivityResult asks it to scan a new photo;
		// onDestroy disconnects it.
		mediaScanner = new MediaScannerConnection(this,
				new MediaScannerConnection.MediaScannerConnectionClient()
				{
					@Override
					public void onScanCompleted(String path, Uri uri)
					{
						scanning = false;
					}

					@Override
					public void onMediaScannerConnected()
					{
					}
				});
		mediaScanner.connect();
	}

	/**
	 * Shows "提交" on the first line with "size/max" below, e.g. 2/9; the first two characters are
	 * scaled to 1.2 times.
	 */
	private void updateSubmitButton(int size)
	{
		SpannableStringBuilder str = new SpannableStringBuilder();
		str.append("提交\n");
		str.append(size + "/" + maxCount);
		StringUtils.setRelativeSizeSpan(str, 0, 2, 1.2f);
		aQuery.find(R.id.btn_submit).text(str);
	}

	/**
	 * Rebuilds the strip from selectedIds, one 53 dp square per id with 5 dp margins (left margin
	 * on the first only), then syncs the check marks in both grids and the counter.
	 */
	private void refreshSelected()
	{
		final int marginPx = AQUtility.dip2pixel(this, 5);
		final int padding = AQUtility.dip2pixel(this, 53);
		selectedContainer.removeAllViews();
		int index = 0;
		for (Long id : selectedIds)
		{
			// Ids that the album helper cannot resolve are skipped in the strip but stay in
			// selectedIds and still count toward the limit.
			ImageItem ii = AlbumHelper.getInstance(getContext2()).getImageItem("" + id);
			if (ii != null)
			{
				ImageView imageView = createThumbnailView(id);
				// Replaces the Long tag set by createThumbnailView with the String image id, which
				// onHandleRemoveClicked and markSelectedThumbnails cast to String.
				imageView.setTag(ii.imageId);
				selectedContainer.addView(imageView);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView
						.getLayoutParams();
				lp.height = padding;
				lp.width = padding;
				lp.topMargin = marginPx;
				lp.bottomMargin = marginPx;
				lp.leftMargin = index++ == 0 ? marginPx : 0;
				lp.rightMargin = marginPx;
				selectedBitmapCache.loadImage(imageView, ii.thumbnailPath, ii.imagePath, null);
			}
		}
		// Posted so the scroll runs after the new children are laid out, keeping the newest pick
		// in view at the right end.
		selectedContainer.post(new Runnable()
		{
			@Override
			public void run()
			{
				((HorizontalScrollView) selectedContainer
						.getParent()).fullScroll(View.FOCUS_RIGHT);
			}

		});
		markSelectedThumbnails(thumbGridLayout);
		markSelectedThumbnails(itemGridView);
		updateSubmitButton(selectedIds.size());
	}

	/**
	 * Shows or hides the icon1 overlay in each child by whether its icon's String tag is in
	 * selectedIds; children without an icon or tag are left alone. For a GridView this only
	 * reaches the child views currently attached.
	 */
	private void markSelectedThumbnails(ViewGroup group)
	{
		int count = group.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View view = group.getChildAt(i);
			// 可能为null
			if (view == null)
				continue;
			ImageView imageView = (ImageView) view
					.findViewById(android.R.id.icon);
			if (imageView == null)
				continue;
			String tag = (String) imageView.getTag();
			if (!TextUtils.isEmpty(tag))
			{
				long vid = Long.parseLong(tag);
				if (selectedIds.contains(vid))
				{
					view.findViewById(android.R.id.icon1).setVisibility(
							View.VISIBLE);
				}
				else
				{
					view.findViewById(android.R.id.icon1).setVisibility(
							View.GONE);
				}
			}
		}
	}

	/**
	 * 显示相机所属的bucket的内容
	 */
	private void showCameraBucketItems()
	{
		// 清空之前的Icon
		int count = thumbGridLayout.getChildCount();
		// Removes the child at index 1 count - 1 times, leaving only the camera button at index 0.
		for (int i = 0; i < count - 1; i++)
		{
			thumbGridLayout.removeViewAt(1);
		}
		List<ImageBucket> buckets = this.loadBuckets(false);
		// bucket dir 名称
		ImageBucket bucket = null;
		for (ImageBucket b : buckets)
		{
			String name = b.bucketName;
			if (TextUtils.isEmpty(name))
				name = "";
			name = name.toLowerCase();
			// Picks the first bucket whose lower-cased name contains a camera or album keyword in
			// Chinese or English; if none matches, the first bucket is used.
			if (name.contains("相册") || name.contains("像册") || name.contains("拍照")
					|| name.contains("照片") || name.contains("相片")
					|| name.contains("照相") || name.contains("相机")
					|| name.contains("camera") || name.contains("dcim")
					|| name.contains("photo") || name.contains("picture"))
			{
				bucket = b;
				break;
			}
		}
		if (bucket == null && buckets.size() > 0)
			bucket = buckets.get(0);
		if (bucket != null)
		{
			// 显示前九张图片
			int limit = 9;
			for (ImageItem ii : bucket.imageList)
			{
				// The check comes before the decrement takes effect, so a limit of 9 lets exactly
				// nine images through.
				if (limit-- <= 0)
					break;
				View view = LayoutInflater.from(ImagePickerActivity.this)
						.inflate(R.layout.item_image_picker, thumbGridLayout,
								false);
				ImageView imgV = (ImageView) view
						.findViewById(android.R.id.icon);
				// Cells in this row toggle selection directly, using the image id stored as the
				// tag just below.
				Q.query(imgV).clicked(this, "onHandleToggleClicked");
				imgV.setTag(ii.imageId);
				long vid = Long.parseLong(ii.imageId);
				if (selectedIds.contains(vid))
				{
					((ViewGroup) imgV.getParent()).findViewById(
							android.R.id.icon1).setVisibility(View.VISIBLE);
				}
				else
				{
					((ViewGroup) imgV.getParent()).findViewById(
							android.R.id.icon1).setVisibility(View.GONE);
				}
				this.selectedBitmapCache.loadImage(imgV, ii.thumbnailPath, ii.imagePath, null);
				this.thumbGridLayout.addView(view);
				GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view.getLayoutParams();
				lp.width = thumbSize;
				lp.height = thumbSize;
			}
		}
	}

	/**
	 * 载入所有的bucket
	 */
	private List<ImageBucket> loadBuckets(boolean fetch)
	{
		// Only a fetch rescans the media store and restarts the throttle clock; otherwise the
		// cached list is reused, or loaded without a rescan when this instance has none yet.
		if (fetch)
		{
			buckets = AlbumHelper.getInstance(getContext2()).getImageBuckets(true);
			lastLoadTime = DateUtils.currentTimeMillis();
		}
		if (buckets == null)
		{
			buckets = AlbumHelper.getInstance(getContext2()).getImageBuckets(false);
		}
		return buckets;
	}

	/**
	 * 载入bucket并刷新界面
	 */
	public final Runnable loadTask = new Runnable()
	{
		ProgressDialog progressDialog;

		@Override
		public void run()
		{
			// 两分钟内不重新扫描
			if (DateUtils.millisSince(lastLoadTime) < 120000L)
			{
				loadBuckets(false);
			}
			else
			{
				// The dialog is created on the UI thread while the rescan below keeps running on
				// this background thread.
				Q.runOnUiThread(null, new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog = UIHelper.showProgressDialog(
								getContext2(), "正在加载, 请稍候...");
						progressDialog.setCanceledOnTouchOutside(true);
						progressDialog.setCancelable(true);
					}
				});
				loadBuckets(true);
			}
			// This UI block runs on both paths; it dismisses the dialog only if the rescan branch
			// created one.
			Q.runOnUiThread(null, new Runnable()
			{
				@Override
				public void run()
				{
					// 处理UI数据的回刷
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					refreshBucketAdapter();
					showCameraBucketItems();
					refreshSelected();
				}

			});
		}
	};
	/**
	 * Binds the icon slot from the ImageItem stored under "thumb"; every other slot goes to the
	 * default binder.
	 */
	public final SimpleAdapter.ViewBinder bucketBinder = new SimpleAdapter.ViewBinder()
	{

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation)
		{
			boolean resolved = true;
			if (view.getId() == android.R.id.icon)
			{
				ImageView imageView = (ImageView) view;
				ImageItem ii = (ImageItem) data;
				gridBitmapCache.loadImage(imageView, ii.thumbnailPath, ii.imagePath, null);
			}
			else
			{
				resolved = ViewBinders.DEFAULT_BINDER.setViewValue(view, data,
						textRepresentation);
			}
			return resolved;
		}
	};
	/**
	 * Besides loading the thumbnail, stores the image id on the icon and sets its check mark,
	 * since recycled cells may still show a previous image's state.
	 */
	public final SimpleAdapter.ViewBinder itemBinder = new SimpleAdapter.ViewBinder()
	{

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation)
		{
			boolean resolved = true;
			if (view.getId() == android.R.id.icon)
			{
				ImageView imageView = (ImageView) view;
				ImageItem ii = (ImageItem) data;
				imageView.setTag(ii.imageId);
				long vid = Long.parseLong(ii.imageId);
				if (selectedIds.contains(vid))
				{
					((ViewGroup) imageView.getParent()).findViewById(
							android.R.id.icon1).setVisibility(View.VISIBLE);
				}
				else
				{
					((ViewGroup) imageView.getParent()).findViewById(
							android.R.id.icon1).setVisibility(View.GONE);
				}
				gridBitmapCache.loadImage(imageView, ii.thumbnailPath, ii.imagePath, null);
			}
			else
			{
				resolved = ViewBinders.DEFAULT_BINDER.setViewValue(view, data,
						textRepresentation);
			}
			return resolved;
		}
	};

	private ImageView createThumbnailView(long id)
	{
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.bg_image);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setClickable(true);
		imageView.setTag(id);
		UIHelper.attachTouchEffect(imageView);
		// Taps on a strip image remove it from the selection; refreshSelected replaces this Long
		// tag with a String id before any tap can happen.
		Q.query(imageView).clicked(this, "onHandleRemoveClicked");
		return imageView;
	}

	/**
	 * 刷新BucketList UI
	 */
	private void refreshBucketAdapter()
	{
		List<ImageBucket> buckets = this.loadBuckets(false);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (ImageBucket bucket : buckets)
		{
			// Buckets with no images are left out, so every row has a first image to use as its
			// cover.
			if (bucket.count > 0 && bucket.imageList != null && bucket.imageList.size() > 0)
			{
				ImageItem ii = bucket.imageList.get(0);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("text2", false);
				item.put("thumb", ii);
				item.put("bucket", bucket);
				item.put("text", bucket.bucketName + "(" + bucket.count + ")");
				items.add(item);
			}
		}
		bucketAdapter.setItems(items);
		bucketAdapter.notifyDataSetChanged();
	}

	private void showBucket(ImageBucket bucket)
	{
		if (bucket == null)
			return;
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		for (ImageItem ii : bucket.imageList)
		{
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("thumb", ii);
			items.add(item);
		}
		itemAdapter.setItems(items);
		itemAdapter.notifyDataSetChanged();
		((ViewSwitcher) aQuery.find(R.id.grid1).getView().getParent()).showNext();
		q_().findViewById(R.id.gd_action_bar_home_item)
				.setVisibility(View.VISIBLE);
	}

	public void onHandleSubmitClicked(View view)
	{
		if (selectedIds.size() == 0)
		{
			UIHelper.showShortToast(this, "请选择图片");
			return;
		}
		// 转换Long[]-->long[]
		long[] tmp = new long[selectedIds.size()];
		int index = 0;
		for (Long id : selectedIds)
		{
			tmp[index++] = id;
		}
		Intent i = new Intent();
		i.putExtra("media_id", tmp);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		// Position 0 is the "取消" item added in onCreate, so it cancels the picker.
		if (position == 0)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	public boolean onHandleActionBarHomeClick()
	{
		((ViewSwitcher) aQuery.find(R.id.grid1).getView().getParent()).showPrevious();
		q_().findViewById(R.id.gd_action_bar_home_item)
				.setVisibility(View.INVISIBLE);
		return true;
	}

	public void onHandleBucketClicked(final AdapterView<?> parent,
			final View v, int pos, long id)
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(pos);
		if (item != null)
		{
			ImageBucket bucket = Q.getValue(item, "bucket",
					ImageBucket.class);
			showBucket(bucket);
		}
	}

	public void onHandleItemClicked(AdapterView<?> parent, View v,
			int position, long id)
	{
		onHandleToggleClicked(v.findViewById(android.R.id.icon));
	}

	public void onHandleToggleClicked(View view)
	{
		UIHelper.triggerTouchEffect(view);
		// The tag must be a numeric String id set by a binder or showCameraBucketItems.
		long vid = Long.parseLong(Q.<String> cast(view.getTag()));
		// 如果只是选择一张图片，点击后立即返回。
		if (maxCount == 1)
		{
			Intent i = new Intent();
			i.putExtra("media_id", vid);
			setResult(Activity.RESULT_OK, i);
			finish();
			return;
		}
		if (selectedIds.contains(vid))
		{
			// The long boxes to Long, so this removes the value rather than an index.
			selectedIds.remove(vid);
		}
		else
		{
			// New picks beyond maxCount are ignored silently; removing a pick is always allowed.
			if (selectedIds.size() >= maxCount) // 超过限制
				return;
			selectedIds.add(vid);
		}
		refreshSelected();
	}

	public void onHandleRemoveClicked(View view)
	{
		String tag = (String) view.getTag();
		if (!TextUtils.isEmpty(tag))
		{
			long vid = Long.parseLong(tag);
			// Only positive ids are removed.
			if (vid > 0)
			{
				selectedIds.remove(vid);
				refreshSelected();
			}
		}
	}

	public void onHandleCameraClicked(View view)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "New Picture");
		values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// 构造拍照文件
		cameraFile = new File(Environment.getExternalStorageDirectory(),
				"DCIM/Camera/" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		try
		{
			// If no camera app can handle the request, the error toast replaces the hint toast.
			startActivityForResult(Intent.createChooser(intent, null),
					REQUEST_IMAGE_CAPTURE);
		}
		catch (Exception e)
		{
			UIHelper.showShortToast(getContext2(), "您的设备不支持拍照功能");
			return;
		}
		UIHelper.showShortToast(getContext2(), "建议横置您的手机进行拍摄");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While a bucket's grid is showing, Back returns to the bucket list instead of closing
			// the picker.
			if (aQuery.find(R.id.grid1).getView().getVisibility() == View.VISIBLE)
			{
				onHandleActionBarHomeClick();
				consumed = true;
			}
			else
			{
				consumed = super.onKeyUp(keyCode, event);
			}
		}
		else
		{
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so the path survives if the activity is recreated while the camera app is in
		// front.
		if (cameraFile != null)
			outState.putString("camera_file", cameraFile.getAbsolutePath());
	}

	@Override
	protected void onDestroy()
	{
		mediaScanner.disconnect();
		mediaScanner = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent databack)
	{
		if (requestCode == REQUEST_IMAGE_CAPTURE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (cameraFile.exists())
				{
					// An empty file is deleted and nothing else happens.
					if (cameraFile.length() > 0)
					{
						scanning = true;
						mediaScanner.scanFile(cameraFile.getAbsolutePath(),
								null);
						long scanStart = DateUtils.currentTimeMillis();
						// Waits until onScanCompleted clears the flag or 1000 ms pass, so the
						// media store can find the new photo by its path.
						while (scanning)
						{
							try
							{
								Thread.sleep(0);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							if (DateUtils.millisSince(scanStart) > 1000)
							{
								scanning = false;
								break;
							}
						}
						// 只选择一张图片，立刻返回
						if (maxCount == 1)
						{
							// In single-pick mode the new photo's id is looked up by path and
							// returned at once as a single long.
							long vid = AlbumHelper.getInstance(getContext2()).getImageIdByPath(
									cameraFile.getAbsolutePath());
							Intent i = new Intent();
							i.putExtra("media_id", vid);
							setResult(Activity.RESULT_OK, i);
							finish();
							return;
						}
						// 重新加载bucket数据
						lastLoadTime = 0;
						Q.execute(loadTask);
						if (selectedIds.size() < maxCount)
						{
							Q.execute(new Runnable()
							{
								@Override
								public void run()
								{
									Q.runOnUiThread(null, new Runnable()
									{
										@Override
										public void run()
										{
											// Index 0 is the camera button, so child 1 is the
											// first image in the camera row; toggling it selects
											// that image if there is still room.
											if (thumbGridLayout.getChildCount() > 1)
											{
												View toggleView = thumbGridLayout
														.getChildAt(1)
														.findViewById(
																android.R.id.icon);
												onHandleToggleClicked(toggleView);
											}
										}
									});
								}

							});
						}
						return;
					}
					else
					{
						cameraFile.delete();
					}
				}
			}
			else
			{
				// 拍照取消后，删除文件
				if (cameraFile.exists())
					cameraFile.delete();
			}
		}
	}
}

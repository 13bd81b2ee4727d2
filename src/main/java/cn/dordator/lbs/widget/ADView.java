/*
 * Shows a swipeable, auto-advancing carousel of ad images with a page indicator, falling back to a
 * bundled default image. onFinishInflate builds the pager and starts a GetDataTask. The task
 * ignores failed results and results that arrive while the slide preference is off. An empty
 * result clears the carousel; otherwise every image is first loaded into imageCache, and only then
 * is adList replaced and the adapter refreshed. The timer advances one page per tick while
 * autoScroll is set; touch handling clears autoScroll during a press, and attach and detach start
 * and stop the timer. Failed fetches are retried after five seconds while retryCount lasts.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.content.Intent;

import cn.dordator.Application;
import cn.dordator.http.JSONMessage;
import cn.dordator.http.LazyImageLoader;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.task.ApiTask;
import cn.dordator.util.LightweightTimer;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ADView extends LinearLayout {

	protected ViewPager pager;

	protected ImageView defaultAd;

	protected PagerAdapter adapter;

	/**
	 * Index of the page last reported as selected; -1 after an empty result, which makes ad clicks
	 * do nothing.
	 */
	protected int currentPosition;

	/**
	 * Decremented by shouldShowErrorToast and never reset, so starting from 2 the view retries at
	 * most twice in its lifetime.
	 */
	protected int retryCount = 2;

	/**
	 * Pages taken down by destroyItem, reused by instantiateItem before a new image view is
	 * created.
	 */
	protected Queue<RemoteImageView> recycledViews = new LinkedList<RemoteImageView>();

	protected List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();

	protected CirclePageIndicator indicator;

	protected boolean autoScroll = true;

	protected Handler handler = new Handler();

	/**
	 * Bitmaps keyed by image URL, filled by the download callback and read when pages are built;
	 * entries are not removed here.
	 */
	protected HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	protected LightweightTimer timer = new LightweightTimer(new Runnable() {

		@Override
		public void run() {
			// Wraps back to the first page: with 3 ads at position 2, (2 + 1) % 3 = 0.
			if (adList.size() > 0 && autoScroll)
				pager.setCurrentItem((currentPosition + 1) % adList.size(), true);
		}
	});

	public ADView(final Context context) {
		super(context);
	}

	public ADView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With the home slide preference off nothing is inflated, so pager and defaultAd stay null
		// and dispatchTouchEvent and onResult return early.
		if (!Utils.Pref.getBoolean(getContext(), Utils.Pref.preferencesName, "show_homeslide", true))
			return;

		View view = View.inflate(getContext(), R.layout.ad, this);
		pager = (ViewPager) view.findViewById(R.id.pager);
		defaultAd = (ImageView) view.findViewById(R.id.default_ad);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		try {
			// A failed decode is swallowed, leaving the default image view empty.
			defaultAd.setImageBitmap(BitmapFactory.decodeStream(getContext().getAssets().open("default_ad1.png")));
		} catch (IOException e) {

		}

		pager.setAdapter(adapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return adList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The click listener is cleared before the view is queued; instantiateItem sets a
				// fresh one when the view is reused.
				container.removeView(((RemoteImageView) object));
				((RemoteImageView) object).setOnClickListener(null);
				recycledViews.offer(((RemoteImageView) object));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				RemoteImageView view = recycledViews.poll();
				if(view == null) {
					view = new RemoteImageView(getContext());
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view.setImageResource(R.drawable.lsnoimg);
				}
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the ad at currentPosition, the selected page, not the position
						// this view was built for.
						if (adList.size() > 0 && currentPosition >= 0) {
							final Uri uri = Uri.parse((String) adList.get(currentPosition).get("url"));
							CommonTask.updateLocation();
							try {
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				});
				String url = (String) adList.get(position).get("img");
				// A URL not yet in the cache gives a null bitmap, so the page shows blank.
				if(!TextUtils.isEmpty(url))
					view.setImageBitmap(imageCache.get(url));
				else
					view.setImageBitmap(null);
				container.addView(view);
				return view;
			}
		});

		indicator.setViewPager(pager);

		final ADView adView = this;
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps currentPosition in step so the timer advances from, and clicks open, the
				// page being shown.
				adView.currentPosition = position;
			}
		});

		new GetDataTask().execute();
	}

	/**
	 * 刷新广告
	 */
	public final void refresh() {
		new GetDataTask().execute();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Auto-advance is only started when there is more than one ad to cycle through.
		if (adList.size() > 1 && !timer.isScheduled())
			timer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		timer.stop();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/*
		 * 解决与ScrollView或者ListView等容器加载广告时产生冲突
		 */
		if (pager == null)
			return super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			/*
			 * 当按下的点在广告上时锁定ScrollView的滚动
			 */
			Rect rect = new Rect();
			pager.getLocalVisibleRect(rect);
			// Shifts the visible rect to start at 0,0 with the same size, so it can be tested
			// against the touch coordinates; e.g. (0,50)-(480,250) becomes (0,0)-(480,200).
			rect.bottom -= rect.top;
			rect.top = 0;
			rect.right -= rect.left;
			rect.left = 0;
			if (pager.isShown() && rect.contains((int) ev.getX(), (int) ev.getY())) {
				requestDisallowInterceptTouchEvent(true);
			}
			// Any press pauses auto-advance, even one outside the pager, until the matching up or
			// cancel.
			autoScroll = false;
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			requestDisallowInterceptTouchEvent(false);
			autoScroll = true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public class GetDataTask extends ApiTask<Api> {
		@Override
		protected final void executeApi(Object... params) {
			message = api.fetchAd();
		}

		@Override
		protected final void onResult(JSONMessage message) {
			// A positive status, the slide preference being off, or a view that was never inflated
			// leaves the carousel unchanged.
			if (message.getStatus() > 0 || !Utils.Pref.getBoolean(ADView.this.getContext(), Utils.Pref.preferencesName, "show_homeslide", true) || defaultAd == null)
				return;

			@SuppressWarnings("unchecked")
			final List<Map<String, Object>> list = message.getMessage();
			if (list.size() <= 0) {
				defaultAd.setVisibility(View.VISIBLE);
				adList.clear();
				timer.stop();
				currentPosition = -1;
				adapter.notifyDataSetChanged();

				try {
					defaultAd.setImageBitmap(BitmapFactory.decodeStream(ADView.this.getContext().getAssets().open("default_ad2.png")));
				} catch (IOException e) {

				}
			} else {
				@SuppressWarnings("serial")
				LazyImageLoader.ImageLoaderCallback downloadCallback = new LazyImageLoader.ImageLoaderCallback() {
					// Counts down once per reported image, so the carousel switches only after all
					// of them arrive; with 3 ads, the third imageLoaded brings it to 0 and
					// replaces adList.
					private int remaining = list.size();

					@Override
					public final void imageLoaded(String imageUrl, Bitmap bitmap) {
						remaining--;
						imageCache.put(imageUrl, bitmap);
						if (remaining <= 0) {
							defaultAd.setVisibility(View.GONE);
							adList.clear();
							adList.addAll(list);
							adapter.notifyDataSetChanged();
							currentPosition = 0;
							if (list.size() > 1) {
								timer.start();
								indicator.setVisibility(View.VISIBLE);
							}else {
								indicator.setVisibility(View.GONE);
							}
						}
					}
				};
				if (list.size() > 0) {
					for (Map<String, Object> map : list) {
						// 检查图片并使用静态变量缓存
						String imageUrl = (String) map.get("img");
						// When loadImage returns a bitmap at once, the callback is run here so the
						// countdown still reaches zero.
						Bitmap bitmap = Application.imageLoader.loadImage(imageUrl, downloadCallback);
						if (bitmap != null) {
							downloadCallback.imageLoaded(imageUrl, bitmap);
						}
					}
				}
			}
		}

		@Override
		protected final boolean shouldShowErrorToast() {
			// Suppresses the error toast; with retryCount 2, a retry runs 5 s after the first
			// failure and another 5 s after the next, then no more.
			if (retryCount-- > 0)
				ADView.this.handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						new GetDataTask().execute();
					}
				}, 5000);
			return false;
		}
	}

}

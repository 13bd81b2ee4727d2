/*
 * Shows a banner of ads that can come from the cache or from the inner/ad API. With no ads it
 * shows a no-data cover; with one ad, a clickable static cover; with more, a paged view with dots
 * that advances every five seconds. A touch on the pager sets paused, which makes the next timer
 * tick skip its advance. The static lastUpdateTime ties loads together across instances:
 * refreshAds fetches again only if forced or more than five minutes have passed. The window
 * lifecycle methods start and stop the timer.
 */
package cn.dordator.lbs.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.CombinedBaseView;

import com.androidquery.callback.AjaxStatus;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedView;
import greendroid.widget.f;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ADSlider extends CombinedBaseView {

	public static final int SLIDE_INTERVAL_MS = 5000;
	PagedView pagedView;
	PageIndicator pageIndicator;
	List<Map<String, String>> adList = new ArrayList<Map<String, String>>();
	Activity activity;
	/**
	 * Keeps the indicator dots in step with the visible page; the other two callbacks set paused
	 * so that a manual interaction delays the next automatic advance by one tick.
	 */
	PagedView.OnPagedViewChangeListener pageChangeListener = new PagedView.OnPagedViewChangeListener() {
		@Override
		public void onPageChanged(PagedView view, int previousPage,
				int newPage) {
			pageIndicator.setActiveDot(newPage);
		}

		@Override
		public void a(PagedView view) {
			paused = true;
		}

		@Override
		public void b(PagedView view) {
			paused = true;
		}
	};
	Thread timer;
	boolean paused;
	Bitmap loadingBitmap;
	/**
	 * Supplies one page per ad, reusing convertView when given. Out-of-range positions return the
	 * view without binding an image or click handler.
	 */
	f pagerAdapter = new f() {

		@Override
		public int getCount() {
			return adList.size();
		}

		@Override
		public Object getItem(int position) {
			return adList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_slider, pagedView, false);
			}
			if (position >= 0 && position < adList.size()) {
				Q
						.query(convertView)
						.image(adList.get(position).get("img"), true, true, 0,
								R.drawable.slider_loading, loadingBitmap, -2, 0);
				// The click handler is named by a string, so renaming onHandleSliderClick also
				// means changing this string and the one in onViewInflated.
				Q.query(convertView).clicked(ADSlider.this,
						"onHandleSliderClick");
			}
			return convertView;
		}
	};
	/**
	 * Static, so the five-minute throttle in refreshAds is shared by every slider instance in the
	 * process.
	 */
	public static long lastUpdateTime = 0;

	public ADSlider(Context context) {
		super(context);
	}

	public ADSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_ad_slider;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		activity = (Activity) context;
		loadingBitmap = ((BitmapDrawable) activity.getResources().getDrawable(
				R.drawable.slider_loading)).getBitmap();
		query.find(R.id.cover).image(R.drawable.slider_loading);
		pagedView = (PagedView) query.find(R.id.paged_view).getView();
		pagedView.setOnPageChangeListener(pageChangeListener);
		pagedView.setAdapter(pagerAdapter);
		pageIndicator = (PageIndicator) query.find(R.id.page_indicator).getView();
		// The cover's click handler is attached here but stays disabled until a response with
		// exactly one ad enables it.
		query.find(R.id.cover).clicked(this, "onHandleSliderClick")
				.clickable(false);

		// Cached ads go through the normal callback so the banner shows at once. That callback
		// sets lastUpdateTime to now, so the saved time is read beforehand and restored afterwards.
		// If it does not parse, lastUpdateTime stays at now.
		List<Map<String, String>> list = AppContext.getCacheObject(
				"slider", List.class);
		if (list != null) {
			String lastUpdateTimeStr = AppContext
					.getConfigValue("app.data.slider_last_update");
			Result ret = new Result(0, list);
			onHandleAPICallback(URLs.apiUrl("inner/ad"), ret);
			if (!TextUtils.isEmpty(lastUpdateTimeStr)) {
				try {
					lastUpdateTime = Long.parseLong(lastUpdateTimeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				lastUpdateTime = 0;
			}
			AppContext.setConfigValue("app.data.slider_last_update",
					lastUpdateTime + "");
		}

	}

	public boolean onHandleAPIFail(String url, AjaxStatus status) {
		// Swaps in the no-data image only when nothing has been loaded yet, so a failed refresh
		// leaves ads already on screen.
		if (adList.size() <= 0) {
			query.find(R.id.cover).image(R.drawable.slider_nodata);
			// 轮播图接口请求失败时不显示错误信息
		}
		return true;
	}

	public void onHandleAPICallback(String url, Result ret) {
		Log.i("START", "url="+url);
		Log.i("START", "tet="+ret.toString());
		lastUpdateTime = System.currentTimeMillis();
		AppContext.setConfigValue("app.data.slider_last_update",
				lastUpdateTime + "");
		// Caches the raw payload under "slider", the same key onViewInflated reads back as a list
		// on the next start.
		AppContext.putCache("slider", ret.getMessage(), 2880 * 60);
		// Stops any running timer before the ad list is replaced; only the branch with several ads
		// starts it again.
		stopAutoSlide();
		final List<Map<String, String>> ads = ret.getStringMapList();

		Q.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				adList.clear();
				adList.addAll(ads);
			}
		});

		query.find(R.id.cover).clickable(false);
		if (adList == null || adList.size() == 0) {
			stopAutoSlide();
			query.find(R.id.page_indicator).gone();
			query.find(R.id.paged_view).gone();
			query.find(R.id.cover).image(R.drawable.slider_nodata).visible();
		} else if (adList.size() == 1) {
			stopAutoSlide();// 对于单个的slider停止定时器
			Map<String, String> slideritem = adList.get(0);
			query.find(R.id.page_indicator).gone();
			query.find(R.id.paged_view).gone();
			query.find(R.id.cover).clickable(true).visible();
			query.find(R.id.cover).image(slideritem.get("img"), true, true, 0,
					R.drawable.slider_loading, loadingBitmap, -2, 0);
		} else {
			query.find(R.id.cover).gone();
			query.find(R.id.paged_view).visible();
			query.find(R.id.page_indicator).visible();
			pageIndicator.setDotCount(adList.size());
			pagerAdapter.a();
			pagedView.b(0);
			startAutoSlide();
		}

	}

	/**
	 * Named by string in startAutoSlide. When paused is set, this tick only clears the flag, so
	 * auto-advance resumes one interval later. Otherwise it moves to the next page and wraps: with
	 * 3 ads on page 2, (2 + 1) % 3 = 0 returns to the first.
	 */
	public void onRunProcessTimer() {
		if (paused || pagedView == null || adList == null
				|| adList.size() < 2) {
			paused = false;
			return;
		}
		int currentPage = pagedView.getCurrentPage();
		int nextPage = (currentPage + 1) % adList.size();
		pagedView.a(nextPage);
	}

	public void onHandleSliderClick() {
		if (adList != null && adList.size() > 0) {
			Map<String, String> item = null;
			// With a single ad the paged view is hidden and the cover is shown, so the item comes
			// from index 0 and not from the pager's current page.
			if (adList.size() == 1) {
				item = adList.get(0);
			} else {
				item = adList.get(pagedView.getCurrentPage());
			}
			if (item != null) {
				String title = item.get("title");
				String friutsUrl = item.get("url");
				// Ads without a URL do nothing when clicked; otherwise the title goes along in the
				// bundle.
				if (!TextUtils.isEmpty(friutsUrl)) {
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					Q.openUri(getContext(), Uri.parse(friutsUrl),
							bundle);
				}
			}
		}
	}

	public void startAutoSlide() {
		if (adList == null || adList.size() <= 1) {
			return;
		}
		// Creates a timer only if none is running, so repeated calls from attach, visibility
		// changes and responses never stack timers.
		if (timer == null) {
			timer = Q.startTimer(this, "onRunProcessTimer",
					SLIDE_INTERVAL_MS);
		}

	}

	public void stopAutoSlide() {
		// Clearing the field lets the next startAutoSlide create a fresh timer.
		Q.stopTimer(timer);
		timer = null;
	}

	public void refreshAds(boolean force) {
		// With lastUpdateTime still at 0 the interval is huge, so the first call always fetches;
		// after that a call within 300000 ms, five minutes, of the last load is skipped unless
		// forced.
		long lastInterval = System.currentTimeMillis() - lastUpdateTime;
		if (force || lastInterval> 300000) {
			String append = "city="
					+ AppContext.getConfigValue("app.data.city").replace("市", "");
			Q.ajax(Q.query(
					getContext()), URLs.apiUrl("inner/ad"),
					append, this, "onHandleAPICallback", "onHandleAPIFail");
		}
	}

	@Override
	protected void onAttachedToWindow() {		
		super.onAttachedToWindow();
		startAutoSlide();
	}

	@Override
	protected void onDetachedFromWindow() {		
		stopAutoSlide();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {		
		// Stops sliding while the window is hidden and resumes when it becomes visible again,
		// subject to the two-ad minimum in startAutoSlide.
		if (visibility == View.VISIBLE) {
			startAutoSlide();
		} else {
			stopAutoSlide();
		}
		super.onWindowVisibilityChanged(visibility);
	}
}

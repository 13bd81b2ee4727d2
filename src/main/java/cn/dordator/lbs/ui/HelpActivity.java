/*
 * Pages through tip images bundled in the app's assets under "tips", one image per page, with a
 * dot indicator. onCreate lists that asset folder into tips. The adapter then decodes each file by
 * name, and the change listener moves the active dot. Tapping the last image, or the close button,
 * finishes the activity.
 */
package cn.dordator.lbs.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.ImageUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.io.IOException;

/**
 * 使用帮助界面
 * 
 * 
 */
public class HelpActivity extends BaseActivity {

	/**
	 * File names inside the tips asset folder, in the order AssetManager.list returns them. The
	 * array stays empty until onCreate fills it.
	 */
	String[] tips = new String[0];
	PagedView pagedView;
	PageIndicator pageIndicator;
	PagedView.OnPagedViewChangeListener pageChangeListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
			pageIndicator.setActiveDot(newPage);
		}

		@Override
		public void a(PagedView pagedView) {
		}

		@Override
		public void b(PagedView pagedView) {
		}

	};

	PagedAdapter tipAdapter = new PagedAdapter() {

		@Override
		public int getCount() {
			return tips.length;
		}

		@Override
		public Object getItem(int position) {
			return tips[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext2()).inflate(R.layout.item_tip, pagedView, false);
			// Q.cast treats the page's root view as the ImageView itself.
			ImageView iv = Q.cast(convertView);
			if (position < tips.length) {
				// Decodes the bitmap from "tips/<name>" on every getView call, with no caching
				// here.
				iv.setImageBitmap(ImageUtils.loadBitmapFromAssets(getContext2(), "tips/" + getItem(position)));
				iv.setClickable(true);
				// Only the last page closes the screen on tap. Other pages clear the listener,
				// because a recycled view may still carry the finishing listener from the last
				// page.
				if (position == tips.length - 1) {
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
				} else {
					iv.setOnClickListener(null);
				}
			}

			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_help);
		q_().setVisibility(View.GONE);
		// If listing fails, the stack trace is printed and tips keeps its empty array; the null
		// check below covers a null return.
		try {
			tips = getResources().getAssets().list("tips");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tips == null) {
			tips = new String[0];
		}

		pagedView = (PagedView) aQuery.find(R.id.paged_view).getView();
		pagedView.setOnPageChangeListener(pageChangeListener);
		pagedView.setAdapter(tipAdapter);
		pageIndicator = (PageIndicator) aQuery.find(R.id.page_indicator).getView();
		pageIndicator.setDotCount(tips.length);

		if (tips.length == 1) {
			pageIndicator.setVisibility(View.GONE);
		}
		// The close button finishes the activity from any page.
		aQuery.find(R.id.btn_close).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

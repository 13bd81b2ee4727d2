/*
 * Tab-frame counterpart of the list activity base. Once the frame's view is inflated, it adds a
 * hidden, centred message view, creates the request map and the list, and schedules a refresh 325
 * ms later. Subclasses reload in onDataChanged, which both list events reach; a refresh first
 * clears the stored response. Paging sends only since_id from the last response.
 */
package cn.dordator.lbs.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.androidquery.util.AQUtility;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseListFrame extends GJTabFrame {

	protected BaseList.DataChangeListener dataChangeListener = new BaseList.DataChangeListener() {
		@Override
		public void onDataRefresh() {
			if (listCallback != null) {
				listCallback.setListResponse(null);
			}
			BaseListFrame.this.onDataChanged();
		}

		@Override
		public void onDataChanged() {
			BaseListFrame.this.onDataChanged();
		}
	};
	protected PulltoRefreshList<?> pullList;
	private Map<String, Object> requestParams;
	private Q.ListAjaxCallback listCallback;
	private TextView messageView;

	public BaseListFrame(Context context) {
		super(context);
	}

	public BaseListFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		// The message view is attached only when the layout has message_container; otherwise it is
		// created but never added to the frame.
		messageView = new TextView(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.leftMargin = AQUtility.dip2pixel(getContext(), 10);
		layoutParams.rightMargin = AQUtility.dip2pixel(getContext(), 10);
		messageView.setLayoutParams(layoutParams);
		messageView.setVisibility(View.GONE);
		if (findViewById(R.id.message_container) != null)
			((ViewGroup) findViewById(R.id.message_container))
					.addView(messageView);
		requestParams = new HashMap<String, Object>();
		pullList = createListView();
		// Unlike the activity base, there is no hook to turn this automatic refresh off.
		pullList.getListView().postDelayed(new Runnable() {
			@Override
			public void run() {
				pullList.getRefreshView().setRefreshing();
			}
		}, 325);
	}

	protected abstract void onDataChanged();

	/**
	 * Reuses one map, cleared on each call. It stays empty until a callback from createCallback
	 * holds a response, so the first load carries no since_id.
	 */
	protected Map<String, Object> getListParameters() {
		requestParams.clear();
		if (listCallback != null && listCallback.getListResponse() != null) {
			requestParams.put("since_id", listCallback.getListResponse().getLastId());
		}
		return requestParams;
	}

	protected abstract PulltoRefreshList<?> createListView();

	protected abstract Class<?> getEntityClass();

	protected Q.ListAjaxCallback createCallback() {
		listCallback = new Q.ListAjaxCallback(getContext(),
				pullList, messageView, getEntityClass());
		return listCallback;
	}
}

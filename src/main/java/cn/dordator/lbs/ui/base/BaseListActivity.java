/*
 * Base for activities that show a pull-to-refresh list loaded page by page. Subclasses supply the
 * list view, the entity class and loadData. setContentLayout builds the list and the request map,
 * and onCreate adds a hidden, centred message view. createCallback builds the callback whose last
 * list response drives paging. The data change listener reloads the list; a refresh first drops
 * the stored response, so the next request carries no paging keys.
 */
package cn.dordator.lbs.ui.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.androidquery.util.AQUtility;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseListActivity extends BaseActivity {

	/**
	 * Both events end in loadData. Only a refresh clears the stored response, so getRequestParams
	 * then returns an empty map.
	 */
	protected BaseList.DataChangeListener dataChangeListener = new BaseList.DataChangeListener() {
		@Override
		public void onDataRefresh() {
			if (listCallback != null) {
				listCallback.setListResponse(null);
			}
			loadData();
		}

		@Override
		public void onDataChanged() {
			loadData();
		}

	};
	protected PulltoRefreshList<?> pullList;
	private Map<String, Object> requestParams;
	private Q.ListAjaxCallback listCallback;
	private TextView messageView;

	/**
	 * Must run before getRequestParams or createCallback, since it creates the request map and the
	 * list they use.
	 */
	@Override
	public void setContentLayout(int layoutResID) {
		super.setContentLayout(layoutResID);
		requestParams = new HashMap<String, Object>();
		pullList = createListView();

		// Subclasses can override shouldAutoRefresh to skip this delayed first refresh.
		if (shouldAutoRefresh()) {
			// 稍作延迟后自动触发一次刷新
			pullList.getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					pullList.getRefreshView().setRefreshing();
				}
			}, 325);
		}
	}

	protected boolean shouldAutoRefresh() {
		return true;
	}

	protected void onDataLoaded(ListResponse result) {

	}

	/**
	 * Returns the same map on every call, cleared and refilled. Example: if the last response was
	 * page 2 with last id 40, the map holds since_id 40 and page 3.
	 */
	protected Map<String, Object> getRequestParams() {
		requestParams.clear();
		if (listCallback != null && listCallback.getListResponse() != null) {
			requestParams.put("since_id", listCallback.getListResponse().getLastId());
			requestParams.put("page", listCallback.getListResponse().getPage() + 1);
		}
		return requestParams;
	}

	protected abstract PulltoRefreshList<?> createListView();

	protected abstract void loadData();

	protected abstract Class<?> getEntityClass();

	public TextView getMessageView() {
		return messageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view goes into message_container when the layout has one, otherwise into the content
		// root. It starts hidden and is handed to the list callback in createCallback.
		messageView = new TextView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.leftMargin = AQUtility.dip2pixel(this.getContext2(), 10);
		layoutParams.rightMargin = AQUtility.dip2pixel(this.getContext2(), 10);
		messageView.setLayoutParams(layoutParams);
		messageView.setVisibility(View.GONE);
		((ViewGroup) findViewById(findViewById(R.id.message_container) != null ? R.id.message_container
				: android.R.id.content)).addView(messageView);
	}

	protected Q.ListAjaxCallback createCallback() {
		// The callback is stored so getRequestParams and a refresh can reach its list response.
		// Each success also passes that response to onDataLoaded.
		listCallback = new Q.ListAjaxCallback(getContext2(),
				pullList, messageView, getEntityClass()) {
			@Override
			public void onHandleSuccess(String url, Result result) {
				super.onHandleSuccess(url, result);
				onDataLoaded(getListResponse());
			}
		};
		return listCallback;
	}
}

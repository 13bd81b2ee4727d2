/*
 * Loads a paged list from the API URL a subclass supplies and shows it in a pull-to-refresh list
 * with a "more" footer button. loadList builds the request body from the launching intent's data
 * URI query, the extraParams (search keyword, saved location) and the current page or since_id,
 * and Q.ajax is given onHandleAPICallback and onHandleAPIFailure by name. The callback checks the
 * returned pager against the requested page or since_id, posts MSG_REFRESH or MSG_APPEND, and
 * keeps the pager that the more button reads to pick the next request. Pull-to-refresh, the more
 * button and the callback share the page, sinceId, pager and loading fields.
 */
package cn.dordator.lbs.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.Result.CommonPager;
import cn.dordator.lbs.bean.Result.Pager;
import cn.dordator.lbs.bean.Result.SincePager;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.GJMoreButton;

import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LsAPIPagerListActivity extends SimpleListActivity {
	protected PullToRefreshListView pullToRefreshList;
	protected GJMoreButton moreButton;
	protected TextView emptyView;
	/**
	 * Merged into every request after the intent's own query keys, so an entry here overrides a
	 * key of the same name from the data URI.
	 */
	protected Map<String, String> extraParams = new HashMap<String, String>();

	/**
	 * 0 means "from the start"; for a SincePager response it must equal the response's since_id,
	 * and the next batch uses the previous pager's last_id.
	 */
	protected int sinceId = 0;
	/**
	 * 1-based; a CommonPager response is accepted only when its page equals this value.
	 */
	protected int page = 1;
	/**
	 * Set from a CommonPager's total, reset to 0 for a single-page response, and shown in the
	 * title only when above 0.
	 */
	protected int total;

	/**
	 * Last accepted pager; onHandleMoreClicked reads it to decide whether and how to load the next
	 * batch.
	 */
	protected Pager pager;
	/**
	 * Blocks overlapping requests. It is set before a request is sent and cleared when a
	 * response is accepted, refused by the server, or the request fails.
	 */
	protected boolean loading = false;

	/**
	 * Hook that gets each accepted batch before it is posted for display; a later page gets only
	 * its own rows, not the whole list.
	 */
	public void onDataLoaded(List<Map<String, Object>> list) {

	}

	@Override
	public int getLayoutResId() {
		return R.layout.v_simple_pullrefresh_list;
	}

	public void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emptyView = new TextView(this);
		FrameLayout.LayoutParams emptyLayoutParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		emptyLayoutParams.gravity = Gravity.CENTER;
		emptyView.setLayoutParams(emptyLayoutParams);
		emptyView.setVisibility(View.GONE);
		int containerId;
		// The empty view goes into message_container when the layout has one, otherwise into the
		// content root, and is centered there.
		containerId = (findViewById(R.id.message_container) != null) ? R.id.message_container
				: android.R.id.content;
		((ViewGroup) findViewById(containerId)).addView(emptyView);
		Intent intent = this.getIntent();
		// A search launch adds its query as the "keyword" parameter of every request.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			extraParams.put("keyword", query);
		}
		String p_locationCode = AppContext
				.getConfigValue("app.data.last_location_code");
		if (!TextUtils.isEmpty(p_locationCode))
			extraParams.put("location", p_locationCode);
		View smListControl;
		smListControl = aQuery.find(R.id.simple_list).getView();
		// The footer, listeners and first load are set up only when simple_list is a
		// PullToRefreshListView; otherwise nothing is loaded.
		if (smListControl instanceof PullToRefreshListView) {
			pullToRefreshList = (PullToRefreshListView) smListControl;
			listView = pullToRefreshList.getRefreshableView();
			moreButton = (GJMoreButton) LayoutInflater.from(this).inflate(
					R.layout.item_morebutton, listView, false);
			listView.setFooterDividersEnabled(false);
			// Added as not selectable, so footer taps go only to its own click listener.
			listView.addFooterView(moreButton, null, false);
			moreButton.setClickListener(this, "onHandleMoreClicked");
			onListViewReady();
			showNoNetwork();
			// Pulling stays off until the first response; onHandleAPICallback turns on
			// PULL_FROM_START.
			pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
			pullToRefreshList.setPullToRefreshOverScrollEnabled(true);
			pullToRefreshList.setOnRefreshListener(refreshListener);
			pullToRefreshList.setAdapter(adapter);
			pullToRefreshList.setOnItemClickListener(this);
			pullToRefreshList.onRefreshComplete();
			// After 100 ms the loading animation is set as the list background and the first load
			// starts; the callback later sets a white background in its place.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 初始化动画并载入动画资源
					AnimationDrawable fm = (AnimationDrawable) getResources()
							.getDrawable(R.anim.loading);
					listView.setBackgroundDrawable(fm);
					fm.start();
					loadList();
				}
			}, 100);
		}

	}

	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// With MSG_REFRESH, the empty view shows when the list is null or empty. msg.obj is either
		// a List or {name, list, hasMore}.
		if (msg.what == MSG_REFRESH) {
			List<Map<String, Object>> data = null;
			if (msg.obj != null) {
				if (msg.obj instanceof List<?>) {
					data = (List<Map<String, Object>>) msg.obj;
				} else if (msg.obj instanceof Object[]) {
					Object[] objs = (Object[]) msg.obj;
					String name = (String) objs[0];
					data = (List<Map<String, Object>>) objs[1];
				}
			}
			if (data == null || data.size() == 0) {
				emptyView.setText("暂无数据");
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setText("");
				emptyView.setVisibility(View.GONE);
			}
		}

		// The more button shows only for an Object[] whose third element is Boolean true, e.g.
		// {"id", list, true}; a plain List, null or false hides it.
		if (msg.obj != null) {
			if (msg.obj instanceof Object[]) {
				Object[] objs = (Object[]) msg.obj;
				if (objs.length > 2 && objs[2] instanceof Boolean) {
					if ((Boolean) objs[2])
						moreButton.setContentShown(true);
					else
						moreButton.setContentShown(false);
				} else
					moreButton.setContentShown(false);
			} else {
				moreButton.setContentShown(false);
			}
		} else {
			moreButton.setContentShown(false);
		}
	}

	/**
	 * Sends nothing when the intent has no data URI.
	 */
	@Override
	protected void loadList() {
		Intent candidate = getIntent();
		if (candidate == null) {
			return;
		}
		Uri data = candidate.getData();
		if (data != null) {
			String query = data.getQuery();
			Map<String, String> queryMap = StringUtils.parseQuery(query);
			Set<String> deleteset = new HashSet<String>();
			// Keys starting with "_" are gathered first and removed after the loop, so the map is
			// not changed while its key set is iterated.
			for (String uK : queryMap.keySet()) {
				if (uK.startsWith("_"))
					deleteset.add(uK);
			}
			for (String deleteKey : deleteset)
				queryMap.remove(deleteKey);

			queryMap.putAll(extraParams);

			// Added after extraParams, so page and since_id always reflect the current paging
			// state.
			queryMap.put("page", page + "");
			queryMap.put("since_id", sinceId + "");

			List<String> ids = data.getQueryParameters("id");
			String resultstr = "";
			// Several id values go first as array parameters, e.g. id=4 and id=7 give
			// "id[]=4&id[]=7&"; a single one gives "id=4&".
			if (ids != null && ids.size() > 1) {
				resultstr = "id[]=" + StringUtils.join(ids, "&id[]=") + "&";
				queryMap.remove("id[]");
				queryMap.remove("id");
			} else if (ids.size() == 1) {
				resultstr = "id=" + ids.get(0) + "&";
				queryMap.remove("id");
			}
			resultstr += StringUtils.buildQuery(queryMap, false);

			Map<String, Object> params = new HashMap<String, Object>();
			try {
				// A ready query string goes as the request's body, e.g. "id[]=4&id[]=7&page=1".
				params.put("%entity", new StringEntity(resultstr, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Q.ajax(aQuery, getApiUrl(), params, this,
					"onHandleAPICallback", "onHandleAPIFailure");

		}
	}

	protected PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Ignored while a request is running; otherwise restarts from page 1 and since_id 0,
			// so the response is a MSG_REFRESH.
			if (!loading) {
				page = 1;
				sinceId = 0;
				loading = true;
				loadList();
			}
		}
	};

	public void onHandleMoreClicked() {
		// Stops when busy or at the end: e.g. a CommonPager with max_page 3 while page is 3, or a
		// SincePager with has_more false.
		if (loading
				|| (pager instanceof CommonPager && ((CommonPager) pager).max_page <= page)
				|| (pager instanceof SincePager && !((SincePager) pager).has_more)) {
			return;
		}
		loading = true;
		moreButton.setExpanded(true);
		if (pager instanceof CommonPager) {
			// Next page follows the server's page, e.g. page 2 gives 3; a SincePager instead
			// continues from its last_id.
			page = ((CommonPager) pager).page + 1;
		} else if (pager instanceof SincePager) {
			sinceId = ((SincePager) pager).last_id;
		}
		loadList();
	}

	/**
	 * Clears loading and stops the refresh indicator so a later pull or more click can retry;
	 * returns true.
	 */
	public boolean onHandleAPIFailure(String url, AjaxStatus status) {
		loading = false;
		pullToRefreshList.onRefreshComplete();
		return true;
	}

	public void onHandleAPICallback(final String url, Result res) {
		Log.i("shop", "onHandleAPICallback--res");
		Log.i("shop", "onHandleAPICallback--res" + res.toString());
		pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshList.onRefreshComplete();
		listView.setBackgroundResource(android.R.color.white);
		// A refused response shows the server's message and leaves the list as it was.
		if (!res.isSuccess()) {
			UIHelper.showShortToast(this, res.getMessageString());
			loading = false;
			return;
		} else if (!(res.getMessage() instanceof Map<?, ?>)) {
			// 单页数据
			List<Map<String, Object>> listarr = res
					.getMessage();
			onDataLoaded(listarr);
			onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH, listarr));
			total = 0;
			loading = false;
		} else {

			List<Map<String, Object>> list = null;
			Pager objPager = res.getPager();
			boolean has_more = false;
			int what;
			if (objPager instanceof CommonPager) {
				// 尽管当前加载第几业由服务器决定，但不允许跳页
				if (((CommonPager) objPager).page != page) {
					return;
				}
				// Only the first page uses MSG_REFRESH, so only it updates the empty view.
				what = (page == 1 ? MSG_REFRESH : MSG_APPEND);
				// e.g. page 2 of max_page 3 gives true, page 3 of 3 gives false.
				has_more = page < ((CommonPager) objPager).max_page;

				this.total = ((CommonPager) objPager).total;
			} else if (objPager instanceof SincePager) {
				if (((SincePager) objPager).since_id != sinceId) {
					return;
				}

				// A since_id of 0 means a fresh load, so it replaces the list; later batches are
				// appended.
				what = (sinceId == 0 ? MSG_REFRESH : MSG_APPEND);
				has_more = ((SincePager) objPager).has_more;
			} else {
				// Any other pager type is appended with has_more false, which hides the more
				// button.
				what = MSG_APPEND;
			}

			list = objPager.data;

			onDataLoaded(list);
			onHandleMessage(Message.obtain(uiHandler, what, new Object[] {
					"id", list, has_more }));
			// Stored only after display, so the next more click reads this pager's page or
			// last_id.
			this.pager = objPager;
			loading = false;

		}
		// 设定标题头
		if (total > 0)
			setTitle(title + "(" + total + ")");
		else
			setTitle(title);
	}

	public abstract String getApiUrl();
}

/*
 * Host activity for a tab bar whose tabs come from getTabs. onCreate sets the layout, sizes
 * viewFrames to the tab count, and gives the segmented host an adapter that builds each tab's view
 * by reflection. It then adds one tab-bar segment per tab, with a checked and a normal icon.
 * Frames stay null until the adapter builds them. Once present, the current frame receives
 * selection changes, pause and resume, activity results and action bar clicks, each guarded by a
 * bounds and null check on currentIndex.
 */
package cn.dordator.lbs.ui.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJTabBar;

import greendroid.widget.ActionBarItem;
import greendroid.widget.SegmentedAdapter;
import greendroid.widget.SegmentedHost;

import java.util.List;

public abstract class FrameActivity extends BaseActivity {
	/**
	 * Read once in onCreate; the adapter and viewFrames both index into it by tab position.
	 */
	private List<TabRes> tabs;
	protected GJTabBar tabBar;
	protected SegmentedHost segmentedHost;
	private GestureDetector gestureDetector;
	protected int currentIndex;
	/**
	 * One slot per tab, filled only for tab views that implement GJTabBar.ViewFrame; other views
	 * get no frame callbacks.
	 */
	protected GJTabBar.ViewFrame[] viewFrames;

	private SegmentedAdapter tabAdapter = new SegmentedAdapter() {
		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public View getView(int tabClassID, ViewGroup parent) {
			// The tab class needs a public constructor taking a Context. If construction fails,
			// the stack trace is printed and null is returned for that tab.
			Class<?> tabClass = tabs.get(tabClassID).getTabClass();
			View view = null;
			try {
				view = (View) tabClass.getConstructor(Context.class)
						.newInstance(FrameActivity.this.getContext2());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (view != null) {
				if (view instanceof GJTabBar.ViewFrame) {
					viewFrames[tabClassID] = (GJTabBar.ViewFrame) view;
				}
			} else
				view = null;
			return view;
		}

		@Override
		public String getSegmentTitle(int tabClassID) {
			return "";
		}

	};

	protected abstract List<TabRes> getTabs();

	private GJTabBar.OnSegmentChangeListener segmentChangeListener = new GJTabBar.OnSegmentChangeListener() {
		@Override
		public void onSegmentChange(int newSegmentIndex, int oldSegmentIndex, boolean validated) {
			// currentIndex is updated even when the index does not change. If the new frame is not
			// built yet, the old one is still deselected but nothing is selected.
			currentIndex = newSegmentIndex;
			if (newSegmentIndex != oldSegmentIndex) {
				if (oldSegmentIndex >= 0
						&& oldSegmentIndex < viewFrames.length) {
					// 页面可能尚未创建
					if (viewFrames[oldSegmentIndex] != null)
						viewFrames[oldSegmentIndex].onFrameDeselected();
				}
				if (newSegmentIndex >= 0
						&& newSegmentIndex < viewFrames.length) {
					if (viewFrames[newSegmentIndex] == null)
						return;
					viewFrames[newSegmentIndex].onFrameSelected();
				}
			}
		}
	};

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(getLayoutId());

		tabs = getTabs();
		// Must follow getTabs and precede setting the adapter, since getView writes into this
		// array.
		viewFrames = new GJTabBar.ViewFrame[tabs.size()];

		segmentedHost = Q
				.cast(aQuery.find(R.id.segmented_host).getView());
		segmentedHost.setAdapter(tabAdapter);

		tabBar = Q
				.cast(aQuery.find(R.id.gd_segmented_bar).getView());
		tabBar.removeAllViews();

		for (TabRes tabItem : tabs) {
			tabBar.addSegment(tabItem.getName(),
					createTabDrawable(tabItem.getIconRes()));
		}
		currentIndex = 0;
		// The listener is set afterwards, so this first selection does not reach
		// segmentChangeListener.
		tabBar.setCurrentSegment(0);

		tabBar.setOnSegmentChangeListener(segmentChangeListener);
	}

	public GJTabBar getTabBar() {
		return tabBar;
	}

	public SegmentedHost getSegmentedHost() {
		return segmentedHost;
	}

	/**
	 * position counts only CheckBox children, so other children are skipped. Example: with
	 * children CheckBox, divider, CheckBox, position 1 clicks the third child.
	 */
	public void selectTab(int position) {
		int buttonPos = 0;
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			View childView = tabBar.getChildAt(i);
			if (childView instanceof CheckBox) {
				if (buttonPos++ == position)
					Q.query(childView).click();
			}
		}
	}

	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	protected StateListDrawable createTabDrawable(int drawableId) {
		// 需要设置不同状态tab的图标样式，选中状态使用 drawableId + 1
		StateListDrawable bg = new StateListDrawable();
		// A StateListDrawable uses the first state that matches, so the checked state must be
		// added before the empty catch-all state.
		bg.addState(new int[] { android.R.attr.state_checked },
				getResources().getDrawable(drawableId + 1));
		bg.addState(new int[] {},
				getResources().getDrawable(drawableId));
		return bg;
	}

	@Override
	protected void onDestroy() {
		// Frames are released before super.onDestroy.
		for (int i = 0; i < viewFrames.length; i++) {
			viewFrames[i] = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (currentIndex >= 0 && currentIndex < viewFrames.length
				&& viewFrames[currentIndex] != null) {
			viewFrames[currentIndex].onFrameDeselected();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (currentIndex >= 0 && currentIndex < viewFrames.length
				&& viewFrames[currentIndex] != null) {
			viewFrames[currentIndex].onFrameSelected();
		}
		super.onResume();
	}

	/**
	 * Forwards the result only to the current frame, and only when it exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentIndex >= 0 && currentIndex < viewFrames.length
				&& viewFrames[currentIndex] != null) {
			viewFrames[currentIndex].onFrameActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (currentIndex >= 0 && currentIndex < viewFrames.length
				&& viewFrames[currentIndex] != null) {
			return viewFrames[currentIndex].onHandleActionBarItemClick(item,
					position);
		} else
			return super.onHandleActionBarItemClick(item, position);
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		if (currentIndex >= 0 && currentIndex < viewFrames.length
				&& viewFrames[currentIndex] != null) {
			return viewFrames[currentIndex].onHandleActionBarHomeClick();
		} else
			return super.onHandleActionBarHomeClick();
	}

	/**
	 * Each segment is taken to occupy two children. Example: position 2 makes children 4 and 5
	 * visible; indexes past the child count are skipped.
	 */
	public void showTab(int position) {
		if (position < tabBar.getSegmentCount()) {
			int buttonPosLeft = position * 2;
			int buttonPosRight = buttonPosLeft + 1;

			if (buttonPosLeft < tabBar.getChildCount())
				tabBar.getChildAt(buttonPosLeft).setVisibility(View.VISIBLE);
			if (buttonPosRight < tabBar.getChildCount())
				tabBar.getChildAt(buttonPosRight).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same child mapping as showTab, setting both views to GONE.
	 */
	public void hideTab(int position) {
		if (position < tabBar.getSegmentCount()) {
			int buttonPosLeft = position * 2;
			int buttonPosRight = buttonPosLeft + 1;

			if (buttonPosLeft < tabBar.getChildCount())
				tabBar.getChildAt(buttonPosLeft).setVisibility(View.GONE);

			if (buttonPosRight < tabBar.getChildCount())
				tabBar.getChildAt(buttonPosRight).setVisibility(View.GONE);
		}
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			if (activeNetInfo.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * Immutable tab description: the label, the base icon resource for createTabDrawable, and the
	 * view class built by the adapter.
	 */
	public static class TabRes {
		private final String name;
		private final int iconRes;
		private final Class<?> tabClass;

		public TabRes(String name, int iconRes, Class<?> tabClass) {
			super();
			this.name = name;
			this.iconRes = iconRes;
			this.tabClass = tabClass;
		}

		public String getName() {
			return name;
		}

		public int getIconRes() {
			return iconRes;
		}

		public Class<?> getTabClass() {
			return tabClass;
		}
	}
}

/*
 * Shows a list of selectable items, either the maps passed in the intent's "data" extra or the
 * saved recent keywords for recent_type, and narrows it as the user types. afterTextChanged
 * uppercases the typed text, strips characters matching filterPattern, writes the result back into
 * the field through a three-step filterState cycle, and filters only when the text differs from
 * the last one. Filtering keeps items whose jpcode or pycode contains the text and posts them as
 * MSG_REFRESH. A click returns the chosen item as the "data" result when need_return is set, and
 * the focus listener swaps the view from q_() with the dismiss button.
 */
package cn.dordator.lbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Lv1FilterableSelectorActivity extends SimpleListActivity
		implements TextWatcher {
	/**
	 * 0 = waiting for user input, 1 = field just cleared, 2 = normalized text just written back.
	 */
	protected int filterState = 0;
	/**
	 * Regex of characters removed from typed text; an empty value turns off the rewrite and the
	 * text is only uppercased.
	 */
	protected String filterPattern;
	protected String filterText;
	/**
	 * Starts null, so the first text change always filters.
	 */
	protected String lastFilterText;
	protected List<Map<String, Object>> allItems;
	protected boolean focusOnStart = false;

	protected boolean needReturn = true;
	/**
	 * When not empty the list shows recent keywords of this type instead of allItems.
	 */
	protected String recentType = "";

	@Override
	public BaseAdapter createAdapter() {
		return createSimpleAdapter();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_filterable_selector;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras, allItems and filterPattern are set before super.onCreate, so they are in place
		// before the base activity's setup runs.
		Intent intent = this.getIntent();
		recentType = intent.getStringExtra("recent_type");
		focusOnStart = intent.getBooleanExtra("quickbar_focus", false);
		// 是否在FilterableSelect的页面选择了内容 就要完成返回。
		needReturn = intent.getBooleanExtra("need_return", true);
		if (intent.hasExtra("data")) {
			allItems = Q.cast(intent
					.getSerializableExtra("data"));
		}
		// allItems is never null from here on, and filter iterates it.
		if (allItems == null)
			allItems = new ArrayList<Map<String, Object>>();
		filterPattern = getFilterRegex();
		super.onCreate(savedInstanceState);
		// The text field drives filtering and focus handling; button1 is the dismiss button.
		EditText editText = aQuery.find(android.R.id.text1).getEditText();
		editText.setOnFocusChangeListener(focusChangeListener);
		editText.addTextChangedListener(this);
		aQuery.find(android.R.id.button1)
				.clicked(this, "onHandleDismissClicked");
		if (focusOnStart) {
			editText.requestFocus();
		}
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", Q.toSerializable(item));
		// With need_return false a click neither sets a result nor finishes.
		if (needReturn) {
			Intent intent = new Intent();
			intent.putExtra("data", Q.toSerializable(item));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void loadList() {
		// Recent keywords are queried off the UI thread and posted back as MSG_REFRESH.
		if (!TextUtils.isEmpty(recentType)) {
			runOnBackThread(new Runnable() {
				@Override
				public void run() {
					List<Map<String, Object>> listRecent = Recent
							.queryKeywordMaps("", recentType);
					Message.obtain(uiHandler, MSG_REFRESH, listRecent).sendToTarget();
				}
			});
		} else {
			// Without a recent type the whole allItems list is shown.
			filter("");
		}
	}

	public SimpleAdapter createSimpleAdapter() {
		SimpleAdapter myadpter = new SimpleAdapter(this, items,
				R.layout.item_text1, new String[] { "name" },
				new int[] { android.R.id.text1 });
		return myadpter;
	}

	/**
	 * Each item must hold String jpcode and pycode values; e.g. "BJ" keeps an item whose jpcode
	 * contains "BJ", and an empty letter shows every item.
	 */
	protected void filter(String letter) {
		StringBuilder hql = new StringBuilder();
		if (!TextUtils.isEmpty(letter)) {
			List<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
			for (Map<String, Object> item : allItems) {
				// name jpcode pycode
				boolean jpcode = ((String) item.get("jpcode")).contains(letter);
				boolean pycode = ((String) item.get("pycode")).contains(letter);
				if (jpcode || pycode) {
					items.add(item);
				}
			}
			onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH, items));
		} else {
			onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH, allItems));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Subclasses may override; the default strips everything but ASCII letters, so "a1b" becomes
	 * "AB".
	 */
	protected String getFilterRegex() {
		return "[^a-zA-Z]";
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!TextUtils.isEmpty(filterPattern)) {
			// Each edit below calls back into this method: state 0 normalizes and clears, state 1
			// appends the normalized text, state 2 ends the cycle, so the field shows the cleaned
			// text.
			switch (filterState) {
			case 0:
				filterText = s.toString().toUpperCase()
						.replaceAll(filterPattern, "");
				if (filterText.equals("")) {
					filterState = 0;
				} else {
					filterState = 1;
				}
				s.clear();
				break;
			case 1:
				filterState = 2;
				s.append(filterText);
				break;
			case 2:
				filterState = 0;
				break;
			}
		} else {
			filterText = s.toString().toUpperCase();
		}
		// The nested calls see the same filterText, so one typed change filters only once.
		if (!filterText.equals(lastFilterText)) {
			lastFilterText = filterText;
			filter(filterText);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// The search key moves focus to the filter field instead of the default handling.
		case KeyEvent.KEYCODE_SEARCH:
			EditText editText = aQuery.find(android.R.id.text1).getEditText();
			editText.requestFocusFromTouch();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == android.R.id.text1) {
				// Focus hides the view from q_() and shows the dismiss button; losing focus runs
				// the same reset as a dismiss click.
				if (hasFocus) {
					Lv1FilterableSelectorActivity.this.q_().setVisibility(
							View.GONE);
					aQuery.find(android.R.id.button1).visible();
				} else {
					onHandleDismissClicked();
				}
			}
		}
	};

	/**
	 * Restores the view from q_(), hides the dismiss button, drops focus from the field and closes
	 * the soft keyboard.
	 */
	public void onHandleDismissClicked() {
		Lv1FilterableSelectorActivity.this.q_().setVisibility(View.VISIBLE);
		aQuery.find(android.R.id.button1).gone();
		EditText editText = aQuery.find(android.R.id.text1).getEditText();
		editText.clearFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}

/*
 * Base for a screen that picks items from a parallel cascade list and hands them back as an
 * activity result. onCreate sets the layout and reads the options from the intent extras. It then
 * builds the list from the subclass's data, callback and mode, and restores any preselected items.
 * returnSelection puts the chosen items in the result intent and finishes.
 */
package cn.dordator.lbs.ui.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.QueriableEntity;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.ParallelCascadeList;

import java.util.ArrayList;
import java.util.List;

public abstract class ParallelCascadeListActivity extends BaseActivity {
	public static final String SELECTED_ITEMS_KEY = "selected_items";
	public static final String SHOW_ALL_KEY = "show_all";
	public static final String CLICK_ACTION_KEY = "click_action";
	public static final String RETURNED_COMPONENT_NAME_KEY = "returned_component_name";
	protected ParallelCascadeList cascadeList;
	/**
	 * Preselected items keyed by their position in the incoming list; null when none were passed.
	 */
	protected SparseArray<QueriableEntity> selectedItems;
	protected boolean showAll;
	public CLICK_ACTION clickAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.ui_parallel_cascade_list);

		readExtras();

		initCascadeList();
	}

	/**
	 * Needs the starting intent's extras, whose returned_component_name entry becomes the result
	 * intent's component. The items are copied into a new ArrayList.
	 */
	public void returnSelection(List<? extends Nameable> items) {

		Intent intent = new Intent();
		intent.setComponent((ComponentName) (getIntent().getExtras()
				.get(RETURNED_COMPONENT_NAME_KEY)));

		intent.putExtra(SELECTED_ITEMS_KEY, new ArrayList<Nameable>(items));
		setResult(Activity.RESULT_OK, intent);
		((Activity) this.getContext2()).finish();
	}

	/**
	 * Without extras no defaults are applied, so showAll stays false and clickAction stays null.
	 * Example: a passed list [a, b] becomes {0: a, 1: b}; each item must be a QueriableEntity or
	 * the cast throws.
	 */
	private void readExtras() {
		if (getIntent() == null || getIntent().getExtras() == null)
			return;

		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey(SELECTED_ITEMS_KEY)) {
			List<Nameable> items = Q.cast(bundle
					.get(SELECTED_ITEMS_KEY));
			SparseArray<QueriableEntity> selectedItems = new SparseArray<QueriableEntity>(
					items.size());
			for (int i = 0; i < items.size(); ++i) {
				selectedItems.put(i, (QueriableEntity) (items.get(i)));
			}

			this.selectedItems = selectedItems;
		} else {
			this.selectedItems = null;
		}

		if (bundle.containsKey(SHOW_ALL_KEY))
			showAll = bundle.getBoolean(SHOW_ALL_KEY);
		else
			showAll = true;

		if (bundle.containsKey(CLICK_ACTION_KEY))
			clickAction = CLICK_ACTION.class.cast(Q.cast(bundle
					.get(CLICK_ACTION_KEY)));
		else
			clickAction = CLICK_ACTION.TO_LIST;
	}

	/**
	 * Runs after readExtras, so selectedItems is set before it is applied.
	 */
	private void initCascadeList() {
		cascadeList = Q.cast(aQuery.find(
				R.id.parallel_cascade_list).getView());
		cascadeList.setCascade(createCascadeData(), createCallback(), getCascadeMode());
		if (selectedItems != null) {
			cascadeList.setSelectedItems(selectedItems);
		}
	}

	protected abstract ParallelCascadeList.Callback createCallback();

	protected abstract int getCascadeMode();

	protected abstract ParallelCascadeList.CascadeData createCascadeData();

	public enum CLICK_ACTION {
		TO_LIST, RETURN
	};
}

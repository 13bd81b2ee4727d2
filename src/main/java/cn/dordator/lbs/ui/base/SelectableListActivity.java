/*
 * Adds a delete-selection mode to a list screen: one action bar item changes its title between
 * Delete, Select all and Cancel, and an operator panel with cancel and delete buttons shows while
 * selecting. Pressing delete opens a confirmation dialog whose OK button forwards to the subclass
 * listener. An observer on the list adapter hides the item and leaves selection mode once the list
 * has no rows. setContentLayout must run before any click or data change, since it creates
 * deleteItem.
 */
package cn.dordator.lbs.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.base.Identifiable;
import cn.dordator.lbs.widget.list.base.SelectableListAdapter;

import com.androidquery.AQuery;

import greendroid.widget.ActionBarItem;

public abstract class SelectableListActivity extends BaseListActivity {
	private ActionBarItem deleteItem;

	protected abstract String getConfirmMessage();
	protected abstract DialogInterface.OnClickListener getConfirmListener();

	@Override
	public void setContentLayout(int layoutResID) {
		super.setContentLayout(layoutResID);
		final DialogInterface.OnClickListener confirmListener = getConfirmListener();
		// The dialog is built once here and reused for every delete press, so the message from
		// getConfirmMessage is read only at this point.
		final AlertDialog dialog = UIHelper.createAlertDialogBuilder(getContext2()).setMessage(getConfirmMessage()).setTitle(R.string.app_name).setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null listener fails this check, so OK then does nothing beyond the dialog's
				// own button handling.
				if (confirmListener instanceof DialogInterface.OnClickListener) {
					confirmListener.onClick(dialog, which);
				}
			}
		}).create();
		deleteItem = addItem3(R.string.btn_delete);
		// Starts hidden; the observer below shows it once the adapter reports rows.
		deleteItem.c().setVisibility(View.GONE);
		aQuery.find(R.id.cancel).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setOperatorMode(false);
			}
		});
		aQuery.find(R.id.delete).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();
			}
		});
		// Show the delete item only while there is something to select; otherwise leave selection mode
		pullList.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (isOperatorEnabled() && getSelectableAdapter().getCount() > 0) {
					deleteItem.c().setVisibility(View.VISIBLE);
				} else {
					// setOperatorMode runs only while the panel is visible, so an empty list
					// outside selection mode keeps the item's title.
					if (View.GONE != aQuery.find(R.id.operator_container).getView().getVisibility()) {
						setOperatorMode(false);
					}
					deleteItem.c().setVisibility(View.GONE);
				}
			}
		});
	}

	protected boolean isOperatorEnabled() {
		return true;
	}

	/**
	 * Without select all, the item offers only Cancel in selection mode, which leaves it.
	 */
	protected boolean supportsSelectAll() {
		return true;
	}

	private SelectableListAdapter<Identifiable<?>> getSelectableAdapter() {
		return (SelectableListAdapter<Identifiable<?>>) pullList.getAdapter();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// The item's current title is the state, so each branch both acts and sets the next title.
		CharSequence title = deleteItem.b();
		if (getResources().getString(R.string.btn_delete).equals(title)) {
			aQuery.find(R.id.delete).enabled(false);
			setOperatorMode(true);
		} else if (getResources().getString(R.string.btn_select_all).equals(title)) {
			getSelectableAdapter().selectAll();
			setItemTitle(deleteItem, R.string.btn_cancel);
			aQuery.find(R.id.delete).enabled(true);
		} else if (!supportsSelectAll() && getResources().getString(R.string.btn_cancel).equals(title)) {
			setOperatorMode(false);
		} else if (getResources().getString(R.string.btn_cancel).equals(title)) {
			getSelectableAdapter().clearSelection();
			setItemTitle(deleteItem, R.string.btn_select_all);
			aQuery.find(R.id.delete).enabled(false);
		}
		return true;
	}

	private void setOperatorMode(boolean isOperator) {
		aQuery.find(R.id.operator_container).visibility(isOperator ? View.VISIBLE : View.GONE);
		// Entering shows Select all, or Cancel without select all support; leaving always restores
		// Delete.
		setItemTitle(deleteItem, isOperator ? (supportsSelectAll() ? R.string.btn_select_all : R.string.btn_cancel) : R.string.btn_delete);
		getSelectableAdapter().setSelectionMode(isOperator);
	}
}

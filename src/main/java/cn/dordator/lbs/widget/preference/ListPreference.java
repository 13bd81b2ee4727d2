/*
 * Preference row that shows a title, a summary and the chosen entry, and opens a single-choice
 * dialog of entries when tapped. The row ignores taps until setEntries has stored the entries, the
 * chosen index and the caller's listener, shown the chosen entry and built the dialog builder.
 * Each pick updates the shown text, forwards to the caller's listener, closes the dialog and
 * remembers the index for the next opening.
 */
package cn.dordator.lbs.widget.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.CombinedBaseView;

public class ListPreference extends CombinedBaseView {

	private String title;
	private String summary;
	private CharSequence[] entries;
	private int selectedIndex;
	private DialogInterface.OnClickListener itemClickListener;
	private AlertDialog.Builder dialogBuilder;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.preference, 0, 0);
		title = TextUtils.isEmpty(a.getString(R.styleable.preference_prefTitle)) ? ""
				: a.getString(R.styleable.preference_prefTitle);
		summary = TextUtils.isEmpty(a.getString(R.styleable.preference_prefSummary)) ? ""
				: a.getString(R.styleable.preference_prefSummary);
		a.recycle();
	}

	@Override
	protected void onViewInflated(Context context) {

		query.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilding before showing makes the dialog open with the latest selectedIndex
				// marked, including one set through setCheckedItem.
				if (dialogBuilder != null) {
					buildDialog();
					dialogBuilder.show();
				}
			}
		});

		query.find(R.id.title).text(title);
		query.find(R.id.summary).text(summary);
	}

	public void setEntries(CharSequence[] entries, int checkedItem,
			DialogInterface.OnClickListener itemClickListener) {
		this.entries = entries;
		this.selectedIndex = checkedItem;
		this.itemClickListener = itemClickListener;
		// checkedItem must be a valid index into a non-null entries array, otherwise this access
		// throws.
		query.find(R.id.selection).text(this.entries[this.selectedIndex]);
		buildDialog();
	}

	private void buildDialog() {
		dialogBuilder = UIHelper.createAlertDialogBuilder(getContext())
				.setTitle(title)
				.setSingleChoiceItems(entries, selectedIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								query.find(R.id.selection).text(entries[which]);
								itemClickListener.onClick(dialog, which);
								dialog.dismiss();
								selectedIndex = which;
							}
						});
	}

	public void setCheckedItem(int checkedItem) {
		// Negative or out-of-range indexes are ignored; only the index the next dialog opens with
		// changes, not the shown selection text.
		if (null != entries && entries.length > checkedItem && checkedItem >= 0) {
			this.selectedIndex = checkedItem;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_pref_list;
	}

}

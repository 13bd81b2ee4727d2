/*
 * A clickable TextView that opens a single-choice AlertDialog. Picking an item calls the item
 * listener, remembers the index, shows the item's text and dismisses the dialog. The dialog is
 * built lazily on tap, and both setItems and setPrompt clear it, so the next tap rebuilds it with
 * current values. setItems must run before the first tap.
 */
package cn.dordator.lbs.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;

public class SingleChoiceDialogTrigger extends CombinedBaseView {
	private TextView textView;
	private AlertDialog.Builder dialogBuilder;
	private CharSequence[] items;
	private int selectedIndex;
	private DialogInterface.OnClickListener itemListener;
	/**
	 * Cached after the first build and reused until setItems or setPrompt clears it.
	 */
	private Dialog dialog;

	public SingleChoiceDialogTrigger(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onViewInflated(Context context) {
		textView = query.find(R.id.textview).getTextView();
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == dialog) {
					dialog = dialogBuilder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							itemListener.onClick(dialog, which);
							// Saved so that a rebuilt dialog opens with this item checked.
							selectedIndex = which;
							textView.setText(items[which]);
							dialog.dismiss();
						}
					}).create();
				}
				dialog.show();
			}

		});
		// The builder is created here but used only when the text is tapped.
		dialogBuilder = UIHelper.createAlertDialogBuilder(context);
	}

	public void setItems(CharSequence[] items, int selectedIndex, DialogInterface.OnClickListener itemListener) {
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.itemListener = itemListener;
		this.dialog = null;
	}

	public void setPrompt(CharSequence prompt) {
		textView.setText(prompt);
		// The title goes on the builder, and clearing the dialog makes the next tap pick up the
		// new prompt.
		dialogBuilder.setTitle(prompt);
		dialog = null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_popup_trigger;
	}

}

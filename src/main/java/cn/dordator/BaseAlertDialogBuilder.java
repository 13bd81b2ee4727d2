package cn.dordator;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * An AlertDialog builder that keeps its context and, given a layout, shows that layout as the
 * dialog's view.
 */
public class BaseAlertDialogBuilder extends AlertDialog.Builder {
	protected Context context;
	protected View view;

	public BaseAlertDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	public BaseAlertDialogBuilder(Context context, int layoutResId) {
		this(context);
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		setView(view);
	}
}

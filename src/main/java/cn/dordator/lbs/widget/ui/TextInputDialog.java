/*
 * Bottom-anchored comment dialog with a text box capped at 365 characters, a remaining-characters
 * counter, and cancel and submit buttons. Submit trims the text, shows a toast and stops if it is
 * empty, and otherwise passes it to the callback; the dialog stays open, so the caller decides
 * when to dismiss it and whether to call resetInput.
 */
package cn.dordator.lbs.widget.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;

import com.androidquery.AQuery;

public class TextInputDialog extends Dialog {

	private final String title = "评论";
	private final int maxLength = 365;
	private final AQuery viewQuery;
	private final EditText editor;
	private final AQuery promptQuery;
	private final AQuery submitQuery;
	private final Callback callback;

	public TextInputDialog(Context context, Callback callback) {
		super(context, R.style.Theme_pfDialog);

		View view = LayoutInflater.from(context).inflate(
				R.layout.widget_text_dialog, null, false);
		setContentView(view);
		this.callback = callback;
		viewQuery = Q.query(view);

		promptQuery = viewQuery.find(R.id.prompt);
		editor = viewQuery.find(R.id.editor).getEditText();
		editor.setHint("请输入评论内容");

		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text beyond maxLength is cut as it is typed or pasted, and the counter shows
				// what is left: pasting 370 characters keeps 365 and shows 0.
				if (s.length() > maxLength) {
					s.delete(maxLength, s.length());
				}
				int length = s.length();
				promptQuery.text(maxLength - length + "");
			}
		});

		viewQuery.find(R.id.cancel).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		submitQuery = viewQuery.find(R.id.submit);
		submitQuery.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String comment = editor.getText().toString().trim();
				if (TextUtils.isEmpty(comment)) {
					UIHelper.showShortToast(getContext(), "请输入评论内容");
					return;
				} else if (comment.length() > maxLength) {
					UIHelper.showShortToast(getContext(), "评论内容太长了");
					return;
				}
				callback.onSubmit(view, comment);
			}
		});

		viewQuery.find(R.id.title).text("写评论");

		// 对话框位于底部并自动弹出软键盘
		Window window = getWindow();
		// Full width is set along with bottom gravity, and ADJUST_PAN moves the window rather than
		// resizing it when the keyboard appears.
		WindowManager.LayoutParams wp = window.getAttributes();
		wp.gravity = Gravity.BOTTOM;
		wp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Screens taller than 320 pixels get a three-line editor, smaller ones two lines.
		if (AppContext.displayMetrics.heightPixels > 320) {
			editor.setLines(3);
		} else {
			editor.setLines(2);
		}
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		resetInput();
	}

	public void resetInput() {
		editor.setText("");
		// Sets the counter back to the full 365 characters.
		promptQuery.text(maxLength + "");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back dismisses the dialog on key release and is consumed; every other key goes to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismiss();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	public static interface Callback {
		void onSubmit(View view, String content);
	}

}

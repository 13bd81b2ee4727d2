/*
 * An editable form of the subtitle row, using its own layout with an EditText in text2. The
 * inputType and imeOptions attributes are read next to the parent's attributes and applied to that
 * EditText once the view is inflated. A TextWatcher keeps the clear button and the editor's right
 * padding in step with whether the field is empty. The root is made non-clickable, so taps go to
 * the editor.
 */
package cn.dordator.lbs.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.dordator.lbs.R;

public class GJSubtitleEditor extends GJSubtitleButton {

	private TextWatcher textWatcher = new TextWatcher() {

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
			// With padding 20, non-empty text gives padding (20,0,0,0) when the clear button may
			// show, to leave room for it, or (20,0,20,0) when deletion is off. Empty text gives
			// (20,0,20,0) and hides the button.
			if (s.length() > 0) {
				if (canDelete) {
					query.find(android.R.id.button1).visible();
				}
				query.find(android.R.id.text2)
						.getView()
						.setPadding(padding, 0, canDelete ? 0 : padding, 0);
			} else {
				query.find(android.R.id.button1).gone();
				query.find(android.R.id.text2).getView()
						.setPadding(padding, 0, padding, 0);
			}
		}
	};

	/**
	 * Read from dimen space_10 in onViewInflated, and 0 until then.
	 */
	private int padding;
	protected Activity activity;
	protected int inputType;
	protected int imeOptions;

	public GJSubtitleEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GJSubtitleEditor(Context context) {
		super(context);
	}

	@Override
	protected void initAttributes(AttributeSet attrs, int defStyle) {
		super.initAttributes(attrs, defStyle);

		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.GJSubtitleEditor, defStyle, 0);

		// Both values default to 0 when the attribute is absent, and 0 is still passed to the
		// EditText.
		inputType = a.getInt(R.styleable.GJSubtitleEditor_android_inputType, 0);
		imeOptions = a.getInt(R.styleable.GJSubtitleEditor_android_imeOptions, 0);
		a.recycle();
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
		padding = (int) activity.getResources().getDimension(R.dimen.space_10);
		setPadding(0, 0, 0, 0);
		query.find(android.R.id.text2).getEditText()
				.addTextChangedListener(textWatcher);
		// This overrides the clickable(true) set by the parent's onViewInflated.
		query.clickable(false);
		query.find(android.R.id.text2).getEditText().setImeOptions(imeOptions);
		query.find(android.R.id.text2).getEditText().setInputType(inputType);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_subtitle_editor;
	}

	public void onHandleLayoutClicked() {
		requestEditTextFocus();
	}

	public boolean requestEditTextFocus() {
		return query.find(android.R.id.text2).getEditText().requestFocus();
	}

	public EditText getEditText() {
		return query.find(android.R.id.text2).getEditText();
	}

}

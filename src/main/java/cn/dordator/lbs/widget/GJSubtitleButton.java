/*
 * A clickable row with a title, a hinted subtitle field and a clear button. Attributes are read
 * into fields, then onViewInflated writes the title and hint, binds the clear button by method
 * name, and calls setText and setBorderType. setText shows the clear button only when deletion is
 * allowed and text is present, and then enlarges its touch area with a TouchDelegate. Clearing
 * empties the text, focuses the editor, asks for the soft keyboard and finally notifies the
 * OnClearListener.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dordator.lbs.R;

public class GJSubtitleButton extends CombinedBaseView {
	String title;
	String hint;
	String text;
	OnClearListener clearListener;
	/**
	 * When false, setText always hides the clear button and drops the touch delegate.
	 */
	boolean canDelete = true;
	int borderType = 3;

	public GJSubtitleButton(Context context) {
		super(context);
	}

	public GJSubtitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(attrs, 0);
	}

	protected void initAttributes(AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.GJSubtitleButton, defStyle, 0);

		hint = a.getString(R.styleable.GJSubtitleButton_subtitleHint);
		title = a.getString(R.styleable.GJSubtitleButton_subtitleTitle);
		text = a.getString(R.styleable.GJSubtitleButton_subtitleText);
		borderType = a.getInt(R.styleable.GJSubtitleButton_borderType, 3);
		a.recycle();
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		query.clickable(true);
		query.find(android.R.id.text1).text(title);
		query.find(android.R.id.text2).getTextView().setHint(hint);
		// The handler is found by this name string, so renaming onHandleDeleteClicked means also
		// changing this literal.
		query.find(android.R.id.button1).clicked(this, "onHandleDeleteClicked");
		// This runs after the hint is set, so an empty subtitleText shows the hint and starts with
		// the clear button hidden.
		setText(text);
		setBorderType(borderType);
	}

	public void setBorderType(int type) {
		borderType = type;
		switch (type) {
		case 1:
			query.background(R.drawable.sic_preference_first);
			break;
		case 2:
			query.background(R.drawable.sic_preference_last);
			break;
		case 3:
			query.background(R.drawable.sic_preference_single);
			break;
		// Type 4 leaves whatever background the view already has.
		case 4:
			break;
		default:
			query.background(R.drawable.sic_preference);
		}
	}

	public void setText(String text) {
		if (text == null) {
			text = "";
		}
		query.find(android.R.id.text2).text(text);
		// The stored text is read back from the view, not taken from the argument, so it matches
		// what text2 actually shows.
		this.text = query.find(android.R.id.text2).getText().toString();
		if (canDelete) {
			if (TextUtils.isEmpty(this.text)) {
				query.find(android.R.id.button1).gone();
				setTouchDelegate(null);
			} else {
				final Button clearBtn = query.find(android.R.id.button1)
						.visible().getButton();
				Rect bounds = new Rect();
				// Before layout, or while the view is off screen, the visible rect is empty, and
				// then no delegate is installed.
				getLocalVisibleRect(bounds);
				// widen the clear button's touch area to a square at the right end of this view
				if (!emptyRect.equals(bounds)) {
					// For visible bounds (0,0,600,100) the height is 100, so left becomes 500 and
					// the clear button takes touches across (500,0,600,100).
					bounds.left = bounds.right
							- (bounds.bottom - bounds.top);
					setTouchDelegate(new TouchDelegate(bounds, clearBtn));
				} else {
					setTouchDelegate(null);
				}
			}
		} else {
			query.find(android.R.id.button1).gone();
			setTouchDelegate(null);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_subtitle_label;
	}

	/**
	 * Reads the view directly, so edits typed into text2 show up here even though the text field
	 * is only refreshed by setText.
	 */
	public String getText() {
		return query.find(android.R.id.text2).getText().toString();
	}

	public interface OnClearListener {
		void onClear(GJSubtitleButton view);
	}

	public void setOnClearListener(OnClearListener l) {
		clearListener = l;
	}

	/**
	 * Shared empty rectangle used only to detect bounds that are not yet visible.
	 */
	static final Rect emptyRect = new Rect();

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
		// Re-running setText with the stored text re-applies the button visibility and touch
		// delegate under the new flag.
		setText(text);
	}

	public void onHandleDeleteClicked() {
		setText("");
		query.find(android.R.id.text2).getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(query.find(android.R.id.text2).getEditText(),
				InputMethodManager.SHOW_IMPLICIT);
		// The listener is called after the text is cleared and the keyboard is requested, so it
		// sees an empty field.
		if (clearListener != null)
			clearListener.onClear(this);
	}

}

/*
 * Preference row with a title, a summary and a check box, whose starting values come from the
 * preference XML attributes. Tapping anywhere on the row flips the box and reports the new state
 * to the registered listener, while setChecked changes the box without notifying anyone.
 */
package cn.dordator.lbs.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import cn.dordator.lbs.R;
import cn.dordator.lbs.widget.CombinedBaseView;

public class CheckBoxPreference extends CombinedBaseView {

	private String title;
	private String summary;
	private boolean checked;
	private CompoundButton.OnCheckedChangeListener listener;

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.preference, 0, 0);
		// A missing or empty prefTitle attribute becomes an empty string, so the title view is
		// never given null; the summary below follows the same rule.
		title = TextUtils.isEmpty(a.getString(R.styleable.preference_prefTitle)) ? ""
				: a.getString(R.styleable.preference_prefTitle);
		summary = TextUtils.isEmpty(a.getString(R.styleable.preference_prefSummary)) ? ""
				: a.getString(R.styleable.preference_prefSummary);
		// The box starts unchecked when the prefChecked attribute is absent.
		checked = a.getBoolean(R.styleable.preference_prefChecked, false);
		a.recycle();
	}

	public void setChecked(boolean value) {
		query.find(R.id.checkbox).getCheckBox().setChecked(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		query.find(R.id.checkbox).getCheckBox().setEnabled(enabled);
	}

	@Override
	protected void onViewInflated(Context context) {
		// The listener is called only from this row click handler, not from the check box itself,
		// so setChecked calls never reach it.
		query.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean wasChecked = query.find(R.id.checkbox).isChecked();
				query.find(R.id.checkbox).checked(!wasChecked);
				if (listener instanceof CompoundButton.OnCheckedChangeListener) {
					listener.onCheckedChanged(
							query.find(R.id.checkbox).getCheckBox(),
							!wasChecked);
				}
			}
		});
		query.find(R.id.title).text(title);
		query.find(R.id.summary).text(summary);
		query.find(R.id.checkbox).checked(checked);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_pref_checkbox;
	}

	public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
	}
}

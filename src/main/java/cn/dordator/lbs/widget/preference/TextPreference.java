/*
 * Preference row with a title and a summary read from XML attributes, both replaceable at run time
 * through the setters. A click on the row is forwarded to the listener set with
 * setOnViewClickListener and ignored while none is set.
 */
package cn.dordator.lbs.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.widget.CombinedBaseView;

public class TextPreference extends CombinedBaseView {

	private String title;
	private String summary;
	private OnClickListener clickListener;

	public TextPreference(Context context, AttributeSet attrs) {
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
				// The instanceof check also rejects null, so clicks before a listener is
				// registered do nothing.
				if (clickListener instanceof OnClickListener) {
					clickListener.onClick(v);
				}
			}
		});
		query.find(R.id.title).text(title);
		query.find(R.id.summary).text(summary);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_pref_text;
	}

	/**
	 * The field is kept in step with the view because onViewInflated writes the field's value into
	 * the title view.
	 */
	public void setTitle(String title) {
		this.title = title;
		query.find(R.id.title).text(title);
	}

	public void setSummary(String summary) {
		this.summary = summary;
		query.find(R.id.summary).text(summary);
	}

	public void setOnViewClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

}

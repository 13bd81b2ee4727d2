/*
 * A quick-action popup that shows a single line of location text instead of a list of actions, and
 * sends a broadcast when its content is tapped. The constructor runs injection and sets up the
 * content view, then looks up the text view and attaches the click listener, so setLocationText
 * only has effect after that lookup finds the view. onMeasureAndLayout places the popup above or
 * below the anchor, on whichever side has more visible room.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;
import cn.dordator.widget.QuickAction;
import cn.dordator.widget.QuickActionWidget;

import java.util.List;

public class QuickLocationWidget extends QuickActionWidget implements
		OnClickListener {

	@Override
	protected final void populateQuickActions(List<QuickAction> updated) {
	}

	@Override
	protected final void onMeasureAndLayout(Rect anchorRect, View contentView) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(params);
		contentView.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(),
				View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);
		int contentHeight = contentView.getMeasuredHeight();
		int margin = getAnchorOffset();
		boolean onTop;
		int visibleHeight = getVisibleHeight();
		// Show above the anchor when there is more room above it than below
		onTop = anchorRect.top > visibleHeight
				- anchorRect.bottom;
		// Example: anchor top 500, bottom 540, visible height 800: 500 > 260, so the popup goes on
		// top with y = 500 - contentHeight + margin.
		int y = onTop ? anchorRect.top - contentHeight + margin
				: anchorRect.bottom - margin;
		setWidgetPosition(y, onTop);
	}

	private TextView locationText;

	public QuickLocationWidget(Context context) {
		super(context);
		DordatorInjector.injectWithoutViews(context, this);
		setupContentView();
		this.locationText = (TextView) getContentView().findViewById(
				R.id.location_text);
		getContentView().setOnClickListener(this);
	}

	public final void setLocationText(CharSequence text) {
		// Null is shown as empty text.
		if (text == null) {
			text = "";
		}
		// Guards against the content view having no R.id.location_text child.
		if (this.locationText != null) {
			this.locationText.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping anywhere on the content sends this broadcast; the popup does nothing else
		// itself.
		getContext().sendBroadcast(new Intent("cn.dordator.lbs.intent.RELOCAT"));
	}
}

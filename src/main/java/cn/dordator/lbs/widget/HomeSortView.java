/*
 * A grid of icon-and-title category buttons defined by a raw JSON list, read once in
 * onFinishInflate. The adapter binds the "icon" and "title" values of each item, with this class
 * as its ViewBinder. For the image view, the binder loads a normal and a pressed PNG from assets,
 * and it leaves the text to SimpleAdapter's default binding. Tapping a cell opens the item's "uri"
 * with an ACTION_VIEW intent, and move events are consumed so the grid does not scroll.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;

import cn.dordator.lbs.R;
import cn.dordator.util.JSONUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HomeSortView extends GridView implements OnItemClickListener,
		ViewBinder {

	private List<Map<String, Object>> sortItems;

	private SimpleAdapter adapter;

	public HomeSortView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HomeSortView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeSortView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sortItems = JSONUtils
				.readRawJson(R.raw.homesort);
		// The anonymous subclass overrides nothing, so it behaves as a plain SimpleAdapter.
		adapter = new SimpleAdapter(getContext(), sortItems,
				R.layout.home_sort_item, new String[] { "icon", "title" },
				new int[] { R.id.img, R.id.text }) {
		};

		adapter.setViewBinder(this);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Returning false hands the view back to SimpleAdapter's default binding, which is what
		// happens for R.id.text.
		boolean set = true;
		switch (view.getId()) {
		case R.id.img:
			ImageView image = (ImageView) view;
			// textRepresentation is the string form of the item's "icon" value; an empty one
			// clears the image. Example: icon "food" loads category/food.png and
			// category/food_pressed.png.
			if (TextUtils.isEmpty(textRepresentation)) {
				image.setImageBitmap(null);
			} else {
				InputStream norIn = null;
				InputStream preIn = null;
				try {
					StateListDrawable d = new StateListDrawable();
					norIn = getContext().getAssets().open(
							"category/" + textRepresentation + ".png");
					Drawable nor = BitmapDrawable
							.createFromStream(norIn, textRepresentation);
					preIn = getContext().getAssets().open(
							"category/" + textRepresentation + "_pressed.png");
					Drawable pre = BitmapDrawable
							.createFromStream(preIn,
									textRepresentation + "_pressed");
					// Pressed comes before the empty state set, which matches every state and
					// would otherwise always win.
					d.addState(new int[]{android.R.attr.state_pressed}, pre);
					d.addState(new int[]{}, nor);
					image.setImageDrawable(d);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Both streams are closed whether or not loading succeeded; closeQuietly
					// accepts null, which covers a failure before the second open.
					IOUtils.closeQuietly(norIn);
					IOUtils.closeQuietly(preIn);
				}
			}
			break;
		default:
			set = false;
		}
		return set;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position + 1 <= size is the same as position < size, rejecting any position outside the
		// loaded list.
		if (sortItems != null && position >= 0
				&& position + 1 <= sortItems.size()) {
			Map<String, Object> item = sortItems.get(position);
			if (item != null) {
				String uri = (String) item.get("uri");
				if (!TextUtils.isEmpty(uri)) {
					Uri parsedUri = Uri.parse(uri);
					if (!Uri.EMPTY.equals(parsedUri)) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								parsedUri);
						try {
							// A URI with no matching activity throws here; the exception is
							// printed and the tap does nothing.
							getContext().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}

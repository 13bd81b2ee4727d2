/*
 * SimpleAdapter that binds either Map rows or plain objects to the target views. The constructor
 * copies SimpleAdapter's private fields through Q.getField and derives one getter name per from
 * key. getView and getDropDownView then inflate or reuse a row, and bindView fills it. bindView
 * reads Map items by key and calls the getter reflectively on other items. An optional formats
 * array prefixes String values with a label.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 处理POJO基础字段的自动绑定
 */
public class LsPojoAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> data;

	private LayoutInflater a_inflater;
	private String a_formats[];
	private String a_getter[];
	private int[] a_to;
	private String[] a_from;
	private SimpleAdapter.ViewBinder a_binder;
	private int a_resource;
	private int a_dropDownResource;

	public LsPojoAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		this(context, data, resource, from, to, null);
	}

	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// The copy must follow the superclass, since obtainView reads a_dropDownResource and not
		// SimpleAdapter's own field.
		this.a_dropDownResource = resource;
	}

	public LsPojoAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, String[] formats) {
		super(context, data, resource, from, to);
		// These reads depend on SimpleAdapter's private field names mTo, mFrom, mViewBinder,
		// mData, mResource, mDropDownResource and mInflater.
		a_to = (int[]) Q.getField(SimpleAdapter.class, this, "mTo");
		a_from = (String[]) Q.getField(SimpleAdapter.class, this, "mFrom");
		a_binder = (SimpleAdapter.ViewBinder) Q.getField(SimpleAdapter.class, this,
				"mViewBinder");
		this.data = (List<? extends Map<String, ?>>) Q.getField(
				SimpleAdapter.class, this, "mData");
		a_resource = ((Integer) Q.getField(SimpleAdapter.class, this, "mResource"))
				.intValue();
		a_dropDownResource = ((Integer) Q.getField(SimpleAdapter.class, this,
				"mDropDownResource")).intValue();
		a_inflater = (LayoutInflater) Q.getField(SimpleAdapter.class, this,
				"mInflater");
		a_formats = formats;
		// One getter per from key, in the same order, so a_getter[i] pairs with a_to[i] just as
		// a_from[i] does; each name is "get" followed by StringUtils.toCamelCase of the key.
		a_getter = new String[a_from.length];
		for (int i = 0; i < a_from.length; i++) {
			a_getter[i] = "get" + StringUtils.toCamelCase(a_from[i], true);
		}
	}

	public void setViewBinder(SimpleAdapter.ViewBinder viewBinder) {
		super.setViewBinder(viewBinder);
		// Kept in step for the same reason as the drop-down resource: bindView uses a_binder and
		// not the superclass field.
		a_binder = viewBinder;
	}

	public Object getItem(int i) {
		return super.getItem(i);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return obtainView(position, convertView, parent, a_resource);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return obtainView(position, convertView, parent, a_dropDownResource);
	}

	private View obtainView(int pos, View convertView, ViewGroup parent, int id) {
		// A recycled row is reused as is and only rebound, so each bound view is overwritten on
		// every call.
		if (convertView == null)
			convertView = a_inflater.inflate(id, parent, false);
		bindView(pos, convertView);
		return convertView;
	}

	private void bindView(int position, View view) {
		final Object dataSet = getItem(position);
		// A null item leaves the row unbound, so a recycled row keeps its previous contents.
		if (dataSet == null)
			return;
		final SimpleAdapter.ViewBinder binder = a_binder;
		String dataFields[] = null;

		// The choice is made per item, so one list can mix Maps and objects with getters.
		if (dataSet instanceof Map)
			dataFields = a_from;
		else
			dataFields = a_getter;

		int viewIds[] = a_to;
		int count = viewIds.length;
		for (int i = 0; i < count; i++) {
			View v = view.findViewById(viewIds[i]);
			if (v != null) {
				Object data;
				if (dataSet instanceof Map)
					data = ((Map) dataSet).get(dataFields[i]);
				else
					data = Q.invokeMethod(dataSet.getClass(), dataSet, dataFields[i],
							new Class[0], new Object[0]);
				String text;
				// Only String values get a prefix, and only when that entry of formats is
				// non-empty: format "Price" with value "12" gives "Price: 12". formats has to be
				// at least as long as the to array.
				if (a_formats != null && data instanceof String
						&& !TextUtils.isEmpty(a_formats[i]))
					data = a_formats[i] + ": " + data;
				if (data == null)
					text = "";
				else
					text = data.toString();
				if (text == null) {
					text = "";
				}
				// A ViewBinder that returns true takes over the view. Otherwise TextViews get the
				// text, and ImageViews get an Integer as a resource or else the text. Any other
				// view type throws IllegalStateException.
				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}
				if (!bound) {
					if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, ((Integer) data)
									.intValue());
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						throw new IllegalStateException(new StringBuilder()
								.append(v.getClass().getName())
								.append(" is not a ").append(
										" view that can be bounds by this SimpleAdapter")
								.toString());
					}
				}
			}
		}
	}

}

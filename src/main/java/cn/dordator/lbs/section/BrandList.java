/*
 * Lists brands from item maps. Each map is rewritten before it reaches the inherited item store,
 * so the adapter keys hold values ready to display: a labelled type, an HTML-styled count summary
 * and, unless images are disabled in preferences, the logo URL. setViewValue then binds the texts,
 * the spans and the remote logo.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Collection;
import java.util.Map;

public class BrandList extends BaseMoreList {
    
	public BrandList(Activity context, View parentView) {
		super(context, parentView);
	}

	@Override
	public final void createAdapter() {
		adapter = new SimpleAdapter(activity, items, R.layout.brand_item, new String[] {
            "name",
            "type",
            "count_ex",
            "logo"
        }, new int [] {
            R.id.title,
            R.id.type,
            R.id.summary,
            R.id.img
        });
	}

    @Override
    public final void addItems(Collection<Map<String, Object>> array, boolean append) {
    	boolean disableImage = Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName, "disable_image", false);
        // Maps are changed in place, so each map must pass through only once or the type label is
        // prefixed again. "count" must be an integer type because %d rejects other values. For
        // example, 12 gives a summary with 12 set in a font color.
        for (Map<String, Object> brand : array) {
            brand.put("type", String.format("品牌类型: %s", brand.get("type")));
            brand.put("count_ex", Html.fromHtml(String.format("共 <font color=\"#ff6600\">%d</font> 条有效折扣", brand.get("count"))));
            if (disableImage) {
            	brand.put("logo", null);
            }
        }
        super.addItems(array, append);
    }
    
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.img:
                ((RemoteImageView) view).setImageRemote((String) data);
                handled = true;
                break;
            
            case R.id.title:
            case R.id.type:
            case R.id.summary:
                // Only "count_ex" holds a Spanned. The other text values must be Strings, since
                // anything else fails the cast.
                if (data instanceof String) {
                    ((TextView) view).setText(textRepresentation);
                } else {
                    ((TextView) view).setText((Spanned) data);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled;
    }
}

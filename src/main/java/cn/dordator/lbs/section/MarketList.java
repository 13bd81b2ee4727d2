/*
 * Shows a paged list of markets with logo, address, distance and a discount count line. addItems
 * turns each raw map's count into a coloured sentence and its distance into pin-prefixed text, and
 * clears logos when the disable_image preference is on. createAdapter maps these keys onto
 * market_item views, and setViewValue writes them. init must run first so the pin drawable is
 * injected and sized.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Collection;
import java.util.Map;

import roboguice.inject.InjectResource;

public class MarketList extends BaseMoreList {
    @InjectResource(R.drawable.pin)
    private Drawable pinIcon;
    
    public MarketList(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // Binding is claimed for the listed ids. Any other id falls to the default case, and
        // SimpleAdapter binds it.
        boolean bind = true;
        switch (view.getId()) {
            case R.id.img:
                ((RemoteImageView) view).setImageRemote((String) data);
                break;
            case R.id.title:
            case R.id.summary:
            case R.id.distance:
            case R.id.address:
                if (data instanceof String) {
                    ((TextView) view).setText(textRepresentation);
                } else {
                    ((TextView) view).setText((Spanned) data);
                }
                break;
            default:
                bind = false;
        }
        return bind;
    }
    
    @Override
    public final void init() {
        super.init();
        DordatorInjector.inject(activity, this);
        pinIcon.setBounds(0, 0, (int) (pinIcon.getIntrinsicWidth() * 0.4), (int) (pinIcon
                .getIntrinsicHeight() * 0.4));
   }

    // 这里指定ListView的adapter
    @Override
    public final void createAdapter() {
        adapter = new SimpleAdapter(activity, items, R.layout.market_item, new String[] {
                "name", "address", "count_ex", "logo", "distance"
        }, new int[] {
                R.id.title, R.id.address, R.id.summary, R.id.img, R.id.distance
        });
    }

    @Override
    public final void addItems(Collection<Map<String, Object>> list, boolean first) {
        boolean disableImage = Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName,
                "disable_image", false);

        for (Map<String, Object> map : list) {
            // %d needs count to be an integer type. For example, 12 gives "共 12 条有效折扣" with the
            // number coloured.
            map.put("count_ex", Html.fromHtml(String.format("共 <font color=\"#ff6600\">%d</font> 条有效折扣",
                    map.get("count"))));
            // The leading dot of the new text is replaced by the pin image. An empty or missing
            // distance is left unchanged.
            if (!TextUtils.isEmpty(Utils.convertTo(map.get("distance"), ""))) {
                SpannableString dis = new SpannableString("." + map.get("distance"));
                dis.setSpan(new ImageSpan(pinIcon, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                map.put("distance", dis);
            }
              
            // A null logo makes setViewValue pass null to setImageRemote instead of a URL.
            if (disableImage) {
                map.put("logo", null);
            }
        }
        super.addItems(list, first);
    }

}

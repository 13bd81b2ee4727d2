/*
 * Prepares discount rows for a paged list. addItems rewrites each raw map in place, adding a
 * coloured "[type]name" Spanned, a five-icon star string and a pin-prefixed distance, then hands
 * the list to the base class. createAdapter maps those keys onto discount_item views, and
 * setViewValue styles the badge and sets Spanned text. init must run before addItems, because the
 * injected drawables are null until then, and the bounds set there size every ImageSpan.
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

import java.util.Collection;
import java.util.Map;

import roboguice.inject.InjectResource;

public class DiscountList extends BaseMoreList {
    /**
     * Stays null until init calls the injector, as do the two star drawables.
     */
    @InjectResource(R.drawable.pin)
    private Drawable pinIcon;

    /**
     * 匹配时使用较大字号与 bg_discount_2 背景
     */
    public static String strengthPattern = "[0-9>].+";
    @InjectResource(R.drawable.recommend)
    private Drawable starFilled;
    @InjectResource(R.drawable.recommend_1)
    private Drawable starEmpty;

    public DiscountList(Activity activity, int viewLayout) {
        super(activity, viewLayout);
    }

    public DiscountList(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    public final void init() {
        super.init();
        DordatorInjector.inject(activity, this);
        // Bounds scale each drawable to 45% of its intrinsic size, so a 40-pixel star draws 18
        // pixels wide. An ImageSpan draws at these bounds, and a drawable with no bounds set shows
        // nothing.
        starFilled.setBounds(0, 0, (int) (starFilled.getIntrinsicWidth() * 0.45),
                (int) (starFilled.getIntrinsicHeight() * 0.45));
        starEmpty.setBounds(0, 0, (int) (starEmpty.getIntrinsicWidth() * 0.45), (int) (starEmpty
                .getIntrinsicHeight() * 0.45));
        pinIcon.setBounds(0, 0, (int) (pinIcon.getIntrinsicWidth() * 0.4), (int) (pinIcon
                .getIntrinsicHeight() * 0.4));
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean bind = false;

        switch (view.getId()) {
            case R.id.img:
                // Badge text that starts with a digit or '>' and has at least one more character,
                // such as "8折", gets the larger style. A single character, or text that starts
                // otherwise, gets the smaller one. Returning false lets SimpleAdapter still write
                // the text.
                if (textRepresentation.matches(strengthPattern)) {
                    ((TextView) view).setTextSize(22);
                    view.setBackgroundResource(R.drawable.bg_discount_2);
                } else {
                    ((TextView) view).setTextSize(18);
                    view.setBackgroundResource(R.drawable.bg_discount_1);
                }
                bind = false;
                break;
            case R.id.stars:
            case R.id.name:
            case R.id.distance:
                // name_ex is a Spanned built in addItems, while plain server values arrive as
                // String. Setting both directly keeps their spans.
                if (data instanceof String) {
                    ((TextView) view).setText((String) data);
                } else {
                    ((TextView) view).setText((Spanned) data);
                }
                bind = true;
                break;
        }
        return bind;
    }

    @Override
    public final void addItems(Collection<Map<String, Object>> list, boolean first) {
        // Rows lacking type or name skip the enrichment but are still passed unchanged to the base
        // class.
        for (Map<String, Object> map : list) {
            if (TextUtils.isEmpty((String) map.get("type"))
                    || TextUtils.isEmpty((String) map.get("name"))) {
                continue;
            }
            map.put(
                    "name_ex",
                    Html.fromHtml(String.format(
                            "<font color=\"#ff6600\">[%s]</font>%s", map.get("type"),
                            map.get("name"))));
            Number stars_val = (Number) map.get("recommend");
            int starts = stars_val.intValue();
            // Five dots become image slots and the trailing space follows the last icon. With
            // recommend 3, slots 0 to 2 get the filled star and 3 to 4 the empty one. A value of 5
            // or more fills all five, and 0 or less fills none.
            SpannableString spannableString = new SpannableString("..... ");
            for (int i = 0; i < 5; i++) {
                if (i < starts) {
                    spannableString.setSpan(new ImageSpan(starFilled, ImageSpan.ALIGN_BASELINE), i,
                            i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableString.setSpan(new ImageSpan(starEmpty, ImageSpan.ALIGN_BASELINE), i,
                            i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            map.put("recommend_ex", spannableString);
            if (!TextUtils.isEmpty(Utils.convertTo(map.get("distance"), ""))) {
                // The leading dot is replaced by the pin icon, so "200m" shows as the pin followed
                // by 200m. An empty or missing distance is left as it is.
                SpannableString dis = new SpannableString("." + map.get("distance"));
                dis.setSpan(new ImageSpan(pinIcon, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                map.put("distance", dis);
            }

        }
        super.addItems(list, first);
    }

    // 这里指定ListView的adapter
    @Override
    public final void createAdapter() {
        adapter = new SimpleAdapter(activity, items, R.layout.discount_item, new String[] {
                "title", "expire", "name_ex", "distance", "strenth", "recommend_ex"
        }, new int[] {
                R.id.title, R.id.expire, R.id.name, R.id.distance, R.id.img, R.id.stars
        });
    }

}

/*
 * Renders shops held as string-keyed maps into list_item_shop rows. The constructor scales the
 * star and pin drawables once. getView inflates a row or reuses one, then bindItem fills its text,
 * badge icons, a five-icon star rating, a distance led by a pin and an optional per-person price.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;

public class ShopListAdapter extends BaseAdapter {

    /**
     * A single pin span, built once and shared by the distance text of every row.
     */
    private CharacterStyle distanceSpan;
    private final Drawable emptyStar, fullStar;
    private final List<Map<String, Object>> items;
    private final Context context;

    public ShopListAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        // Both stars are drawn at half their intrinsic size. bindItem wraps these same two
        // drawables in new spans on each bind.
        emptyStar = context.getResources().getDrawable(R.drawable.ico_star_03);
        fullStar = context.getResources().getDrawable(R.drawable.ico_star_04);
        emptyStar.setBounds(0, 0, (int) (emptyStar.getIntrinsicWidth() * 0.5),
                (int) (emptyStar.getIntrinsicHeight() * 0.5));
        fullStar.setBounds(0, 0, (int) (fullStar.getIntrinsicWidth() * 0.5),
                (int) (fullStar.getIntrinsicHeight() * 0.5));
        // The pin is drawn at 40% of its size, so a 30x40 image becomes 12x16 after the int casts.
        Drawable drawable = context.getResources().getDrawable(R.drawable.pin);
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.4),
                (int) (drawable.getIntrinsicHeight() * 0.4));
        distanceSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Utils.toLong(items.get(position).get("id"));
    }

    /**
     * Sets every field on each call, blanking the distance and hiding the price when they are
     * absent, so a recycled row keeps nothing from its previous shop. The "name", "address" and
     * "catalog" values must be non-null because toString is called on them.
     */
    private void bindItem(Map<String, Object> m, View v) {
        AQuery aq = Q.query(v);
        aq.find(android.R.id.text1).text(m.get("name").toString());
        aq.find(android.R.id.text2).text(m.get("address").toString());
        aq.find(R.id.text3).text(m.get("catalog").toString());
        aq.find(R.id.icon_card).visibility(Utils.toBoolean(m.get("is_card")) ? View.VISIBLE : View.GONE);
        aq.find(R.id.icon_coupon).visibility(Utils.toBoolean(m.get("has_coupon")) ? View.VISIBLE : View.GONE);
        aq.find(R.id.icon_dingcan).visibility(Utils.toBoolean(m.get("has_dingcan")) ? View.VISIBLE : View.GONE);
        UIHelper.loadImage(aq.find(android.R.id.icon1), String.valueOf(m.get("image")));
        int stars = Utils.convertOrDefault(m.get("star"), 0);
        // Five placeholder characters, each covered by a star image, then a space. A rating of 3
        // gives full stars at positions 0 to 2 and empty ones at 3 and 4. A rating of 5 or more
        // gives five full stars, and 0 or less gives five empty ones.
        SpannableString ss = new SpannableString("..... ");
        ImageSpan is = null;
        for (int i = 0; i < 5; i++) {
            if (i < stars) {
                is = new ImageSpan(fullStar, ImageSpan.ALIGN_BASELINE);
            } else {
                is = new ImageSpan(emptyStar, ImageSpan.ALIGN_BASELINE);
            }
            ss.setSpan(is, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        aq.find(R.id.text6).text(ss);
        if (!TextUtils.isEmpty(Utils.convertOrDefault(m.get("distance"), ""))) {
            // The leading dot is a placeholder that the pin image covers.
            SpannableString distanceString = new SpannableString("." + m.get("distance"));
            distanceString.setSpan(distanceSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            aq.find(R.id.text4).text(distanceString);
        } else {
            aq.find(R.id.text4).text("");
        }
        Number price = (Number) m.get("price");
        final Boolean noPrice = (Boolean) m.get("noprice_cata");
        // The price is hidden when noprice_cata is true, when the price is missing, or when it is
        // zero or below. Otherwise only the integer part shows, so 35.8 shows as 35.
        if (Boolean.TRUE.equals(noPrice) || price == null || price.intValue() <= 0) {
            aq.find(R.id.text5).gone();
        } else {
            aq.find(R.id.text5).text("人均: " + price.intValue() + "元").visible();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_item_shop, parent, false);
        } else {
            v = convertView;
        }
        bindItem(items.get(position), v);
        return v;
    }
}

/*
 * Turns raw shop maps into rows for a paged shop list. addItems rewrites each map in place,
 * replacing star, distance, price, icons and image with display values built from the drawables
 * and colour spans that init prepares, then passes the list on. createAdapter maps the keys onto
 * shop_item views. setViewValue binds the remote image, the optional price, the styled text and
 * the card marker. init must run before addItems, since the spans and drawables are null until
 * then.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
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

public class ShopList extends BaseMoreList {
    /**
     * Created once in init and reused in the text of every row rather than made per row.
     */
    private CharacterStyle distanceSpan;
    private CharacterStyle togoSpan;
    private CharacterStyle couponSpan;
    private CharacterStyle discountSpan;

    @InjectResource(R.drawable.ico_star_03)
    private Drawable starEmpty;
    @InjectResource(R.drawable.ico_star_04)
    private Drawable starFilled;
    @InjectResource(R.drawable.pin)
    private Drawable pinIcon;

    public ShopList(Activity activity, int viewLayout) {
        super(activity, viewLayout);
    }

    public ShopList(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    public final void init() {
        super.init();
        DordatorInjector.inject(activity, this);
        // Stars are drawn at half their intrinsic size and the pin at 40%, so a 30-pixel star
        // becomes 15 pixels.
        starEmpty.setBounds(0, 0, (int) (starEmpty.getIntrinsicWidth() * 0.5),
                (int) (starEmpty.getIntrinsicHeight() * 0.5));
        starFilled.setBounds(0, 0, (int) (starFilled.getIntrinsicWidth() * 0.5),
                (int) (starFilled.getIntrinsicHeight() * 0.5));
        pinIcon.setBounds(0, 0, (int) (pinIcon.getIntrinsicWidth() * 0.4), (int) (pinIcon
                .getIntrinsicHeight() * 0.4));

        distanceSpan = new ImageSpan(pinIcon, ImageSpan.ALIGN_BASELINE);

        // Each badge character has its own fixed colour span.
        togoSpan = new ForegroundColorSpan(0xff508722);
        couponSpan = new ForegroundColorSpan(0xffd47622);
        discountSpan = new ForegroundColorSpan(0xffac0608);
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean bind = false;
        switch (view.getId()) {
            case R.id.img:
                ((RemoteImageView) view).setImageRemote((String) data);
                bind = true;
                break;
            // addItems leaves price null when it should not show, which hides the view.
            // SimpleAdapter passes an empty string as the text for null data.
            case R.id.price:
                view.setVisibility((data == null ? View.GONE : View.VISIBLE));
                ((TextView) view).setText(textRepresentation);
                bind = true;
                break;
            case R.id.title:
            case R.id.stars:
            case R.id.distance:
            case R.id.icons:
                if (data instanceof String) {
                    ((TextView) view).setText(textRepresentation);
                } else {
                    ((TextView) view).setText((Spanned) data);
                }
                bind = true;
                break;
            // is_card must hold a Boolean; a null value would fail to unbox.
            case R.id.is_card:
                view.setVisibility(((Boolean) data ? View.VISIBLE : View.GONE));
                bind = true;
                break;
        }
        // Other ids, such as address and catalog, keep bind false, so SimpleAdapter binds them
        // itself.
        return bind;
    }

    // 这里指定ListView的adapter
    @Override
    public final void createAdapter() {
        // Nine keys map to nine views by position. The star, distance, price and icons keys hold
        // the values that addItems built.
        adapter = new SimpleAdapter(activity, items, R.layout.shop_item, new String[] {
                "name", "address", "distance", "image", "star", "catalog", "price", "is_card",
                "icons"
        }, new int[] {
                R.id.title, R.id.address, R.id.distance, R.id.img, R.id.stars, R.id.catalog,
                R.id.price, R.id.is_card, R.id.icons
        });
    }

    @Override
    public final void addItems(Collection<Map<String, Object>> list, boolean first) {
        boolean disableImage = Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName,
                "disable_image", false);
        for (Map<String, Object> map : list) {
            // Five icon slots: star 4 gives four filled and one empty. A missing star converts to
            // 0, which shows all five empty.
            int starts = Utils.convertTo(map.get("star"), 0);
            SpannableString stars_val = new SpannableString("..... ");
            for (int i = 0; i < 5; i++) {
                if (i < starts) {
                    stars_val.setSpan(new ImageSpan(starFilled, ImageSpan.ALIGN_BASELINE), i,
                            i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    stars_val.setSpan(new ImageSpan(starEmpty, ImageSpan.ALIGN_BASELINE), i,
                            i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            map.put("star", stars_val);

            if (!TextUtils.isEmpty(Utils.convertTo(map.get("distance"), ""))) {
                SpannableString dis = new SpannableString("." + map.get("distance"));
                // The shared pin span replaces the leading dot. An absent or empty distance is
                // left as it is.
                dis.setSpan(distanceSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                map.put("distance", dis);
            }

            Number price_val = (Number) map.get("price");
            // The price becomes display text, or null when flagged, absent or not above 0.
            if (Boolean.TRUE.equals(map.get("noprice_cata")) || price_val == null || price_val.intValue() <= 0) {
                map.put("price", null);
            } else {
                map.put("price", "人均: " + price_val.intValue() + "元");
            }

            // Badges are appended in the order 券, 促, 团, so all three flags give "券促团" with one
            // coloured span per character. Each has_ flag must be a Boolean. With no flag set, the
            // icons key keeps whatever value the map already had.
            String icons = "";
            if ((Boolean) map.get("has_coupon")) {
                icons += "券";

            }
            if ((Boolean) map.get("has_discount")) {
                icons += "促";
            }
            if ((Boolean) map.get("has_togo")) {
                icons += "团";
            }
            if (!TextUtils.isEmpty(icons)) {
                SpannableString spannableString = new SpannableString(icons);
                // The switch covers every character that can be appended above, so style is always
                // set here.
                for (int j = 0; j < icons.length(); j++) {
                    char c = icons.charAt(j);
                    CharacterStyle style = null;
                    switch (c) {
                        case '团':
                            style = togoSpan;
                            break;
                        case '促':
                            style = discountSpan;
                            break;
                        case '券':
                            style = couponSpan;
                            break;
                    }
                    spannableString.setSpan(style, j, j + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                map.put("icons", spannableString);
            }
            // With images disabled, the image URL is cleared, so setViewValue passes null to the
            // remote view.
            if (disableImage) {
                map.put("image", null);
            }
        }
        super.addItems(list, first);
    }

}

/*
 * Fills a shop detail screen from one shop map. init injects the views and star drawables and
 * sizes the stars. bindShop then sets each view's text, visibility and click handling from the
 * map, keeps the map for getShop, and restyles the visible children of the icons group as a
 * grouped list. bindShop uses views and drawables that are null until init has run, so init must
 * come first. Calling bindShop again replaces the stored map.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.section.BaseSection;
import cn.dordator.util.Utils;
import cn.dordator.widget.RemoteImageView;

import java.util.Map;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ShopDetail extends BaseSection {
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.phone)
    private TextView phone;
    @InjectView(R.id.address)
    private TextView address;

    @InjectView(R.id.price)
    private TextView price;
    @InjectView(R.id.comments)
    private TextView comments;
    @InjectView(R.id.distance)
    private TextView distance;
    @InjectView(R.id.card)
    private TextView card;
    @InjectView(R.id.coupon)
    private TextView coupon;
    @InjectView(R.id.discount)
    private TextView discount;

    @InjectView(R.id.stars)
    private TextView stars;
    @InjectView(R.id.img)
    private RemoteImageView image;
    @InjectView(R.id.more)
    private ImageView more;
    @InjectView(R.id.icons)
    private ViewGroup icons;

    @InjectResource(R.drawable.ico_star_03)
    private Drawable starEmpty;
    @InjectResource(R.drawable.ico_star_04)
    private Drawable starFilled;

    /**
     * Last map passed to bindShop, and null before the first call. The click handlers built in
     * bindShop capture the map they were given, not this field.
     */
    private Map<String, Object> shop;

    public ShopDetail(Activity activity, int viewLayout) {
        super(activity, viewLayout);
    }

    public ShopDetail(Activity activity, View view) {
        super(activity, view);
    }

    /**
     * Star bounds are half the intrinsic size, so 30 pixels becomes 15. Without bounds, the star
     * spans would draw nothing.
     */
    @Override
    public final void init() {
        DordatorInjector.inject(activity, this);

        starEmpty.setBounds(0, 0, (int) (starEmpty.getIntrinsicWidth() * 0.5),
                (int) (starEmpty.getIntrinsicHeight() * 0.5));
        starFilled.setBounds(0, 0, (int) (starFilled.getIntrinsicWidth() * 0.5),
                (int) (starFilled.getIntrinsicHeight() * 0.5));
    }

    public final void bindShop(final Map<String, Object> shop) {
        this.shop = shop;
        this.title.setText((String) shop.get("name"));

        boolean disableImage = Utils.Pref.getBoolean(activity, Utils.Pref.preferencesName,
                "disable_image", false);

        // With images disabled, null is passed, so the remote view gets no URL.
        if (!disableImage) {
            image.setImageRemote((String) shop.get("image"));
        } else {
            image.setImageRemote(null);
        }
        // distance must be a String or absent. An empty or missing value hides the line.
        if (TextUtils.isEmpty((String) shop.get("distance"))) {
            distance.setVisibility(View.GONE);
        } else {
            distance.setText("距离: " + shop.get("distance"));
            distance.setVisibility(View.VISIBLE);
        }

        // The comment line appears only for a positive count. For example, 4 shows "最新评论 (4条)"
        // with the count in grey.
        Number comments = (Number) shop.get("comments");
        if (comments != null && comments.intValue() > 0) {
            this.comments.setText(Html.fromHtml(String.format("最新评论 <font color='#999999'>(%d条)</font>",
                    comments.intValue())));
            this.comments.setVisibility(View.VISIBLE);
        } else {
            this.comments.setVisibility(View.GONE);
        }

        Number price_val = (Number) shop.get("price");
        // noprice_cata is unboxed, so the map must hold a Boolean there. A price shows only when
        // that flag is false and the value is above 0, so 45 gives "人均: 45元".
        if (!(Boolean) shop.get("noprice_cata") && (price_val != null && price_val.intValue() > 0)) {
            price.setVisibility(View.VISIBLE);
            price.setText("人均: " + price_val.intValue() + "元");
        } else {
            price.setVisibility(View.GONE);
        }
        // The card shows only when is_card is true and a card_number key is present. A non-empty
        // card_desc makes the card text open the shop_property app URI, with the description as
        // its data parameter.
        if ((Boolean) shop.get("is_card") && shop.containsKey("card_number")) {
            // 显示会员卡详细信息
            card.setText((String) shop.get("card_number"));
            card.setVisibility(View.VISIBLE);
            final String cardDesc = (String) shop.get("card_desc");
            if (!TextUtils.isEmpty(cardDesc)) {
                card.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Utils
                                .appUriBuilder("shop_property")
                                .appendQueryParameter("data", cardDesc).build());
                        activity.startActivity(intent);
                    }
                });
            }
        } else {
            card.setVisibility(View.GONE);
        }
        // With more than one discount, the last title gets a grey "【共N条】" suffix, so 3 gives the
        // title followed by "【共3条】". The title is parsed as HTML, so any markup in it is rendered.
        final int discountCount = Utils.convertTo(shop.get("discount_count"), 0);
        if (discountCount > 0) {
            String discountStr = (String) shop.get("discount_last_title")
                    + (discountCount > 1 ? "<font color='#808080'>【共" + discountCount
                            + "条】</font>" : "");
            discount.setText(Html.fromHtml(discountStr));
            discount.setVisibility(View.VISIBLE);
            discount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("lsapp").authority("cn.dordator.lbs");
                    if (discountCount > 1) {
                        builder.appendPath("discount_for_shop");
                        builder.appendQueryParameter("shop_id", shop.get("id").toString());
                    } else {
                        builder.appendPath("discount");
                        builder.appendQueryParameter("id", shop.get("discount_id").toString());
                    }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
                }
            });
        } else {
            discount.setVisibility(View.GONE);
        }

        // Coupons follow the discount pattern. Counts above 1 get the suffix, and a click opens
        // coupon?id=<coupon_id> for one coupon or coupon_for_shop?shop_id=<id> for several.
        final int couponCount = Utils.convertTo(shop.get("coupon_count"), 0);
        if (couponCount > 0) {
            String couponStr = (String) shop.get("coupon_last_title")
                    + (couponCount > 1 ? "<font color='#808080'>【共" + couponCount + "条】</font>"
                            : "");
            coupon.setText(Html.fromHtml(couponStr));
            coupon.setVisibility(View.VISIBLE);
            coupon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("lsapp").authority("cn.dordator.lbs");
                    if (couponCount > 1) {
                        builder.appendPath("coupon_for_shop");
                        builder.appendQueryParameter("shop_id", shop.get("id").toString());
                    } else {
                        builder.appendPath("coupon");
                        builder.appendQueryParameter("id", shop.get("coupon_id").toString());
                    }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
                }
            });
        } else {
            coupon.setVisibility(View.GONE);
        }
        // This pass runs after the visibility changes above, so any of those views placed inside
        // icons are styled by their new state.
        int padding = UIHelper.dipToPixel(10f);
        View firstVisiableCatalog = null;
        View lastVisiableCatalog = null;
        int count = 0;
        // The first visible child gets the first-item background and the rest get the middle
        // background. Padding is set again after each background change, because setting a
        // background can replace a view's padding. The right padding is taken from the left value.
        for (int i = 0; i < icons.getChildCount(); i++) {
            View catalog = icons.getChildAt(i);
            if (catalog.getVisibility() == View.VISIBLE) {
                count++;
                if (count == 1) {
                    firstVisiableCatalog = catalog;
                    catalog.setBackgroundResource(R.drawable.preference_first_item);

                } else {
                    catalog.setBackgroundResource(R.drawable.preference_item);

                }
                lastVisiableCatalog = catalog;
                catalog.setPadding(catalog.getPaddingLeft(), padding, catalog.getPaddingLeft(),
                        padding);

            }
        }
        // The last visible child is restyled. If it is also the first, as with a single visible
        // child, it gets the single-item background; otherwise it gets the last-item one. Three
        // visible children therefore end as first, middle and last. With no visible child, the
        // whole group is hidden.
        if (count > 0) {
            if (firstVisiableCatalog == lastVisiableCatalog) {
                lastVisiableCatalog.setBackgroundResource(R.drawable.preference_single_item);
                lastVisiableCatalog.setPadding(lastVisiableCatalog.getPaddingLeft(), padding,
                        lastVisiableCatalog.getPaddingLeft(), padding);

            } else {
                lastVisiableCatalog.setBackgroundResource(R.drawable.preference_last_item);
                lastVisiableCatalog.setPadding(lastVisiableCatalog.getPaddingLeft(), padding,
                        lastVisiableCatalog.getPaddingLeft(), padding);

            }
            icons.setVisibility(View.VISIBLE);
        } else {
            icons.setVisibility(View.GONE);
        }

        this.phone.setText(Utils.convertTo(shop.get("phone"), "--"));
        this.address.setText(Utils.convertTo(shop.get("address"), "--"));
        // Same five-slot star string as in the lists: star 2 shows two filled and three empty
        // icons.
        int starts = Utils.convertTo(shop.get("star"), 0);
        SpannableString stars_val = new SpannableString("..... ");
        for (int i = 0; i < 5; i++) {
            if (i < starts) {
                stars_val.setSpan(new ImageSpan(starFilled, ImageSpan.ALIGN_BASELINE), i, i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                stars_val.setSpan(new ImageSpan(starEmpty, ImageSpan.ALIGN_BASELINE), i, i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        this.stars.setText(stars_val);

        // The more-images marker needs images enabled and a positive images count.
        if (!disableImage && Utils.convertTo(shop.get("images"), 0) > 0) {
            more.setVisibility(View.VISIBLE);
        } else {
            more.setVisibility(View.GONE);
        }

    }

    public final Map<String, Object> getShop() {
        return this.shop;
    }
}

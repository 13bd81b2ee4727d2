/*
 * Supplies the shop list filter bar with two sort choices by overriding initJoinPoints: nearest
 * first and most visited first. Each entry pairs an order-by expression with a label under the
 * orderby key.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.dordator.lbs.entity.base.QueriableEntity;

import java.util.ArrayList;
import java.util.List;

public class CardShopListFilterBar extends ShopListFilterBar {

    public CardShopListFilterBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<QueriableEntity> initJoinPoints() {

        final List<QueriableEntity> results = new ArrayList<QueriableEntity>();
        results.add(new QueriableEntity("distance ASC", "距离最近", "orderby"));
        results.add(new QueriableEntity("visit DESC", "人气最旺", "orderby"));

        return results;
    }
}

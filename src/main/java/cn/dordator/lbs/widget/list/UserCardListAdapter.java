/*
 * Shows the user's shop cards in list_item_user_card rows, each with the card name and discount
 * description. Tapping a row's container starts the card shop screen with that card.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.ShopCard;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import com.androidquery.AQuery;

import java.util.List;

public class UserCardListAdapter extends BaseListAdapter<ShopCard> {

    public UserCardListAdapter(List<ShopCard> items, Context context) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShopCard card = getItems().get(position);
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(getContext3()).inflate(R.layout.list_item_user_card, parent, false);
            // generate the view
        } else {
            view = convertView;
        }
        AQuery query = Q.query(view);
        // A new click listener is set on every bind, so a recycled row opens the card it shows now
        // and not the one it was first bound to.
        query.find(R.id.container).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.startActivity(getContext3(), ".ui.card.CardShopActivity", card);
            }
        });
        Q.query(view).find(R.id.name).text(card.getName());
        Q.query(view).find(R.id.discount_desc).text(card.getDiscountDesc());
        return view;
    }
}

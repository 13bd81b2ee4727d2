/*
 * Lists gifts in list_item_user_gift rows, each with an image, a name, an exchange value in a
 * colored font and a date line. Gifts the user has already exchanged show the exchange date and a
 * send-out status. Other gifts show the period in which they can be exchanged and hide the status
 * view.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.Gift;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import java.util.List;

public class UserGiftListAdapter extends BaseListAdapter<Gift> {

    public UserGiftListAdapter(List<Gift> items, Context context) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Gift gift = getItems().get(position);
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(getContext3()).inflate(R.layout.list_item_user_gift, parent, false);
            // generate the view
        } else {
            view = convertView;
        }

        UIHelper.loadImageWithParams(Q.query(view).find(R.id.image), gift.getImage(), new float[]{98f,
                70f});
        Q.query(view).find(R.id.name).text(gift.getName());
        // The value is formatted with %d, so getValue must return an integral type or
        // String.format throws. Html.fromHtml turns the font tag into colored text.
        Q.query(view)
                .find(R.id.value)
                .text(Html.fromHtml(String.format("兑换金额: <font color='%s'>%d</font>", "#A93737",
                        gift.getValue())));
        // Both branches set the date text and the visibility of the send-out view, so a recycled
        // row never keeps the status of a gift it showed before.
        if (gift.isUserExchanged()) {
            Q
                    .query(view)
                    .find(R.id.date_range)
                    .text(Html.fromHtml(
                            String.format("兑换时间: %s", Format.FMT_DATE_SHORTYEAR.format(gift.getExchangedAtCal().getTime()))));
            Q.query(view).find(R.id.is_sendout)
                    .text(Html.fromHtml(String.format("是否发货: %s", gift.getSendoutStatus())))
                    .visible();
        } else {
            Q
                    .query(view)
                    .find(R.id.date_range)
                    .text(Html.fromHtml(
                            String.format("兑换时间: %s 至 %s", Format.FMT_DATE_SHORTYEAR.format(gift.getStartedAtCal().getTime()),
                                    Format.FMT_DATE_SHORTYEAR.format(gift.getEndedAtCal().getTime()))));
            Q.query(view).find(R.id.is_sendout).gone();
        }
        return view;
    }

}

/*
 * Renders messages as selectable rows with a checkbox from the base class, a title, a creation
 * time formatted to the minute and a description, colouring the title by read status.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.widget.list.base.SelectableListAdapter;

import java.util.List;

public class MessageListAdapter extends SelectableListAdapter<Message> {

	public MessageListAdapter(List<Message> items, Context context) {
		super(items, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message entity = getItems().get(position);
		View mView = convertView;
		if(mView == null)
		{
			mView = LayoutInflater.from(getContext3()).inflate(
					R.layout.list_item_message, parent, false);
		}
		super.bindCheckBox(mView, entity);
		Q.query(mView).find(R.id.title).text(entity.getTitle());
		Q.query(mView).find(R.id.time).text(Format.FMT_DATE_FULL_MINUTE.format(entity.getCreatedAt().getTime()));

		// Null or empty descriptions hide the content view; otherwise it is filled and made
		// visible again, since a recycled row may have been hidden for an earlier message.
		if (TextUtils.isEmpty(entity.getDescription())) {
			Q.query(mView).find(R.id.content).gone();
		} else {
			Q.query(mView).find(R.id.content).text(entity.getDescription()).visible();
		}
		
		// status 2: message already read
		if (2 == entity.getStatus()) {
			Q.query(mView).find(R.id.title).textColor(getContext3().getResources().getColor(R.color.listitem_gray));
		} else {
			// The black branch resets the colour on recycled rows that were drawn grey.
			Q.query(mView).find(R.id.title).textColor(getContext3().getResources().getColor(R.color.black));
		}
		return mView;
	}

}

/*
 * Renders each Action as a list row with a checkbox bound by the selectable base class, a title
 * coloured by status, the start-end time, the description, the signed-up count and whether the
 * current user has joined.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.widget.list.base.SelectableListAdapter;

import java.util.List;

public class ActionListAdapter extends SelectableListAdapter<Action> {

	public ActionListAdapter(List<Action> items, Context context) {
		super(items, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Action entity = getItems().get(position);
		View mView = convertView;
		if(mView == null)
		{
			mView = LayoutInflater.from(getContext3()).inflate(
					R.layout.list_item_action, parent, false);
		}
		super.bindCheckBox(mView, entity);
		// Both branches set a colour because rows are recycled: status 2 gives grey and any other
		// status gives author_text, so a reused grey row is reset.
		if (2==entity.getStatus()) {
			Q.query(mView).find(R.id.title).text(entity.getTitle()).textColor(getContext3().getResources().getColor(R.color.gray));
		} else {
			Q.query(mView).find(R.id.title).text(entity.getTitle()).textColor(getContext3().getResources().getColor(R.color.author_text));
		}
		Q.query(mView).find(R.id.date).text(String.format("时间: %s-%s", entity.getStartAt(),entity.getEndAt()));
		Q.query(mView).find(R.id.description).text(String.format("介绍: %s", entity.getDescription()));
		Q.query(mView).find(R.id.total_user).text(String.format("已报名人数(%d)", entity.getUserCount()));
		// A user status above zero shows "joined"; zero or below shows "not joined".
		Q.query(mView).find(R.id.action).text(entity.getUserStatus()>0?"已参加":"未参加");
		    
		return mView;
	}

}

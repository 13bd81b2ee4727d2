/*
 * Binds Comment objects to recycled comment rows, filling the nickname, the creation time
 * formatted to the minute and the content on every call so reused rows show the current comment.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Comment;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import com.androidquery.AQuery;

import java.util.List;

public class CommentListAdapter extends BaseListAdapter<Comment> {

	public CommentListAdapter(List<Comment> items, Context context) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment item = getItems().get(position);
		View view = convertView;

		if (view == null) {
			view = LayoutInflater.from(getContext3()).inflate(
					R.layout.list_item_comment, parent, false);
		}
		AQuery q = Q.query(view);
		q.find(R.id.nickname).text(item.getUserNickname());
		// The created-at calendar is converted to a Date so the shared minute-precision formatter
		// can print it.
		q.find(R.id.date).text(
				Format.FMT_DATE_FULL_MINUTE.format(item.getCreatedAtCal()
						.getTime()));
		q.find(R.id.content).text(item.getContent());
		return view;
	}

}

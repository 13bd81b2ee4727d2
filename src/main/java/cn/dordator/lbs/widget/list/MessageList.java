/*
 * Shows messages in a pull-to-refresh list. Tapping one marks it read through MessageManager and
 * in the loaded entity, then opens its URI either as a cordova app page or as a general URI, and
 * refreshes the adapter so the row is redrawn in the read colour.
 */
package cn.dordator.lbs.widget.list;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MessageList extends PulltoRefreshList<Message> {
	public MessageList(Activity activity,
			PullToRefreshListView pullToRefreshListView,
			BaseList.DataChangeListener dataChangeListener) {
		super(activity, pullToRefreshListView, dataChangeListener);
	}
	private MessageListAdapter messageAdapter;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("MESSAGE", "onItemClick");
		Message entity = getItems().get(position-1);
		// status 2 marks the message as read
		MessageManager.getInstance().updateStatus(
				Utils.toLong(entity.getId()),
				2);
		
		Log.i("MESSAGE", "entity.getUri()"+entity.getUri());
		Log.i("MESSAGE", "URI"+Uri.parse(entity.getUri()).toString());
		if (entity.getUri().toString().contains("cordova_app")) {
			String uriString = entity.getUri().toString();
			// Takes the text between the first "=" and the next "&", and the third "="-separated
			// piece: for "x?a=12&b=7" these are 12 and 7, so the URI needs at least two "=" signs.
			String bookCardID =  uriString.split("=")[1].split("&")[0];
			String zone =  uriString.split("=")[2];

			Q.openCordovaApp(activity,bookCardID, zone);
		} else {
			Q.openUri(activity, Uri.parse(entity.getUri()));
		}
		entity.setStatus(2);
		getAdapter().notifyDataSetChanged();
	}

	@Override
	protected BaseAdapter createAdapter(List<Message> list) {
		messageAdapter = new MessageListAdapter(list, activity);
		return messageAdapter;
	}
}

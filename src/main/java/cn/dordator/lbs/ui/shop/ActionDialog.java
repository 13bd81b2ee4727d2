/*
 * Shows a list of shop actions, taken from the launching intent's "list_action" extra, in a
 * dialog-sized window with one row per action, and opens a row's link in the in-app web activity
 * when tapped. onCreate sizes the window, then loadActions fills the actions field that both the
 * row data and the click listener read, so the row order and the tap position line up.
 */
package cn.dordator.lbs.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.ShopAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDialog extends Activity {
	private ListView listView;
	private List<ShopAction> actions = new ArrayList<ShopAction>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		setContentView(R.layout.actionlist);
		Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1080x1920 display this gives a height of 768 and a width of 972; the cast truncates
		// any fraction.
		p.height = (int) (d.getHeight() * 0.4); // 高度设置为屏幕的0.4
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		p.alpha = 1.0f; // 设置本身透明度
		p.dimAmount = 0.5f; // 设置黑暗度
		getWindow().setAttributes(p); // 设置生效

		findViews();
		// Must run before the loop below, which reads the list it puts in place of the empty one.
		loadActions();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < actions.size(); i++) {
			ShopAction shopAction = actions.get(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ItemTitle", shopAction.getTitle());
			// The label uses position plus one, so the first row is numbered 1.
			item.put("ItemNum", "活动" + (i + 1) + ":");
			data.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.action_list_item, new String[] { "ItemTitle",
						"ItemNum" },
				new int[] { R.id.action_text1, R.id.action_text });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows were built one per action in list order, so the position indexes actions
				// directly.
				String link = actions.get(position).getLink();
				if (!TextUtils.isEmpty(link)) {
					openUrl(link);
				}
			}
		});
	}

	private void openUrl(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(link);
		intent.setData(uri);
		// With the component set explicitly, the view intent goes to .ui.WebAppActivity rather
		// than to any other handler of the link.
		intent.setComponent(Q.componentName(".ui.WebAppActivity"));
		this.startActivity(intent);
	}

	private void findViews() {
		listView = (ListView) findViewById(R.id.listview);

	}

	@SuppressWarnings("unchecked")
	public void loadActions() {
		Intent intent = getIntent();
		actions = (List<ShopAction>) intent.getSerializableExtra("list_action");
	}

}

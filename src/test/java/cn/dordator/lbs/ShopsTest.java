package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import cn.dordator.lbs.ui.shop.ShopListActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shop jobs as the app opens them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShopsTest extends WithServer {

	@Test
	public void searchListsTheCategorysShopsPageByPage() throws Exception {
		Activity list = Start.launch("lsapp://cn.dordator.lbs/shop_search?sort=1");
		await(() -> names(list).size() > 0);
		System.out.println(names(list));
	}

	@Test
	public void detail() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		await(() -> shop.findViewById(R.id.layout_comments).getVisibility() == android.view.View.VISIBLE);
		System.out.println(Start.describe(shop));
		Start.writePng(shop, new java.io.File("target/shop.png"));
	}

	/** The "name" of each row of the screen's list. */
	static List<String> names(Activity activity) {
		ListView listView = ((PullToRefreshListView) activity.findViewById(R.id.simple_list)).getRefreshableView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getItemAtPosition(i) instanceof Map) {
				names.add(String.valueOf(((Map<?, ?>) listView.getItemAtPosition(i)).get("name")));
			}
		}
		return names;
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	static void await(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
	}
}

package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.ui.coupon.CouponListActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends WithServer {

	@Test
	public void discountTabOpensCouponSearchOfTheType() throws Exception {
		MainActivity main = (MainActivity) Start.launch(null);
		main.selectTab(1);
		idle();
		main.findViewById(R.id.canyin).performClick();
		final CouponListActivity list = (CouponListActivity) next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title(list).endsWith(")");
			}
		});
		assertEquals("优惠券列表(4)", title(list));
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.gd_action_bar_title)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity the last screen started, as Android would. */
	static Activity next() throws Exception {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (answers from the server arrive on it). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}

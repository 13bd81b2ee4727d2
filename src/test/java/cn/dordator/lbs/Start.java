package cn.dordator.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: AppStart by its launcher intent (or with the deep link given by
 * -Duri=lsapp://cn.dordator.lbs/...), past the splash, following each activity started and running
 * each service started (the daemon's commands), then
 * prints what the screen shows and writes it to target/start.png (-Dpng=FILE). Optional -Dtab=N
 * switches to tab N of the main screen first. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends WithServer {

	@Test
	public void start() throws Exception {
		Activity screen = launch(System.getProperty("uri"));
		String tab = System.getProperty("tab");
		if (tab != null && screen instanceof cn.dordator.lbs.ui.base.FrameActivity) {
			((cn.dordator.lbs.ui.base.FrameActivity) screen).selectTab(Integer.parseInt(tab));
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
		System.out.println(describe(screen));
		File png = new File(System.getProperty("png", "target/start.png"));
		writePng(screen, png);
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	/**
	 * Starts AppStart and follows the activities it starts; returns the last one.
	 */
	static Activity launch(String uri) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (uri != null) {
			intent.putExtra("uri", Uri.parse(uri));
		}
		Activity start = Robolectric.buildActivity(AppStart.class, intent).setup().get();
		Activity current = start;
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			// The splash waits on the real clock and a background thread, the looper on its own.
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
			// Robolectric records a start from the application context (a new task) only when the
			// main looper runs, after starts made from an activity; the new task is put first.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null
					|| !started.isEmpty() && started.size() < 9 && idleAgain();) {
				if (next == null) {
					continue;
				}
				if ((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
					started.add(0, next);
				} else {
					started.add(next);
				}
			}
			for (Intent next : started) {
				ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
				if (info == null) {
					System.out.println("Not opened (no activity declares it): " + next);
				} else if (info.activityInfo.name.equals(cn.dordator.lbs.ui.HelpActivity.class.getName())
						&& !Boolean.getBoolean("help")) {
					// The help pages that a first start shows over main are not followed (-Dhelp=true follows them).
					System.out.println("Help pages of a first start not followed (-Dhelp=true)");
				} else {
					Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
					current = Robolectric.buildActivity(cls, next).setup().get();
				}
			}
			boolean served = runServices();
			if (!started.isEmpty() || served) {
				continue;
			} else if (start.isFinishing() && current != start) {
				break;
			} else {
				Thread.sleep(100);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return current;
	}

	/**
	 * Lets the screen finish what it loads after it is shown (frames load two seconds after they are
	 * selected, images arrive from the server and fade in) before it is described and drawn.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 16; i++) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
			Thread.sleep(150);
		}
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private static final java.util.Map<String, android.app.Service> services = new java.util.HashMap<String, android.app.Service>();

	/**
	 * Runs the services the app started (the daemon's commands), each instance created once, as
	 * Android would; returns whether any ran.
	 */
	static boolean runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = false;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ran = true) {
			ResolveInfo info = app.getPackageManager().resolveService(next, 0);
			if (info == null) {
				System.out.println("Not started (no service declares it): " + next);
				continue;
			}
			android.app.Service service = services.get(info.serviceInfo.name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class))
						.create().get();
				services.put(info.serviceInfo.name, service);
			}
			service.onStartCommand(next, 0, services.size());
		}
		return ran;
	}

	private static boolean idleAgain() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append("Screen: ").append(activity.getClass().getName()).append('\n');
		View title = activity.findViewById(R.id.gd_action_bar_title);
		out.append("Title: ").append(title instanceof TextView ? ((TextView) title).getText() : activity.getTitle())
				.append('\n');
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		out.append("Shows: ").append(texts);
		return out.toString();
	}

	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = 480, height = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

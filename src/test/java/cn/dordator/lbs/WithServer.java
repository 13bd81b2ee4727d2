package cn.dordator.lbs;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.ui.main.ADSlider;

import com.androidquery.callback.BitmapAjaxCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Tests that run the app against the replacement server (stubs/server) extend this: the server runs
 * for the whole test class and the app's requests go to it (system property lbs.server). What the app
 * keeps for the whole process (singletons made with the first application, images in memory, the
 * time of the last ads) is dropped after each test, as each test has an application of its own.
 */
public abstract class WithServer {

	@BeforeClass
	public static void startServer() throws Exception {
		server.LbsServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.LbsServer.stop();
	}

	@After
	public void forgetApplication() {
		Q.setField(AppConfig.class, null, "appConfig", null);
		Q.setField(MessageManager.class, null, "instance", null);
		BitmapAjaxCallback.clearCache();
		ADSlider.lastUpdateTime = 0;
	}
}

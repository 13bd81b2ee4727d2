package cn.dordator.lbs;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Tests that run the app against the replacement server (stubs/server) extend this: the server runs
 * for the whole test class and the app's requests go to it (system property lbs.server).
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
}

/*
 * start is synchronized and does its work once: the first call creates the server on a free port
 * and sets the system properties, and later calls return the same server. await alternates a 20 ms
 * real sleep with 20 ms of main-looper time. Work on background threads and work posted to the
 * main thread both move forward while the condition is polled.
 */
package net.quanotix.fadosh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server of stubs/ on a free loopback port, with the proxy and stats
 * settings pointed at it, and waiting for the app's background work.
 */
final class StandIn {
	/**
	 * Null until the first start, and never reset afterwards.
	 */
	private static StandInServer server;

	static synchronized StandInServer start() throws IOException {
		if (server == null) {
			// Port 0 lets the server pick a free port; port() reports the one chosen, and the
			// properties below use it.
			server = new StandInServer(0, new File("stubs/standin"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			System.setProperty("fadosh.rubydb", "http://127.0.0.1:" + server.port() + "/api/fadosh/");
		}
		return server;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before any waiting, so one that already holds returns at once
		// without idling.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			// Advances the looper's clock by 20 ms and runs the tasks that come due, such as
			// posted or delayed main-thread work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}

package com.dradavex.newsflash;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * Starts the stand-in ad server once, at the address NewsFlash is pointed at, and starts each test
 * as a new process of the app would: a new activity, NewsFlash initialised, no consent yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerFixture {
	static AdServer server;

	protected Activity activity;
	protected LoggingDelegate delegate = new LoggingDelegate();

	@Before
	public void startApp() throws Exception {
		if( server == null ) {
			server = startServer();
		}
		// Reports run on AsyncTask's serial executor: let an earlier test's reports reach the server.
		CountDownLatch idle = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		idle.await();
		AdCache.getInstance().clearAll();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		restartApp();
	}

	/**
	 * What a new process of the app does: NewsFlash holds nothing in memory and is initialised.
	 */
	protected void restartApp() {
		NewsFlash.consentPrefs = null;
		NewsFlash.dataConsent = false;
		NewsFlash.init(activity);
		NewsFlash.setDelegate(delegate);
	}

	public static AdServer startServer() throws Exception {
		int port = URI.create(System.getProperty("newsflash.server")).getPort();
		return new AdServer(port, Paths.get("stubs/adserver/data"));
	}

	/**
	 * Runs the main looper until the condition holds, for 10 seconds at the most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while( !condition.getAsBoolean() ) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * @return the callbacks that came after the first "from" ones
	 */
	protected List<String> callsSince(int from) {
		List<String> calls = delegate.calls();
		return calls.subList(from, calls.size());
	}

	protected boolean got(String prefix) {
		return delegate.calls().stream().anyMatch(call -> call.startsWith(prefix));
	}

	/**
	 * Requests the placement and waits until it is loaded or has failed.
	 * @return the callbacks that the request brought
	 */
	protected List<String> load(String placement, String query) throws InterruptedException {
		int from = delegate.calls().size();
		NewsFlash.requestJsonData(placement, query);
		waitFor(() -> callsSince(from).stream().anyMatch(call -> call.equals("onImageDataDownloadComplete " + placement)
				|| call.startsWith("onJsonDataFailed " + placement + " ")));
		return callsSince(from);
	}
}

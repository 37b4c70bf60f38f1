package com.dradera.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

import festival.FestivalServer;

/**
 * Base of the tests: the festival data server stand-in with the sample festival on the port the
 * app's URLs name, and helpers to let the app's background loads finish.
 */
public abstract class FestivalTestCase {
	/**
	 * Must equal the authority the app's content provider is registered under, or uri() reaches
	 * nothing.
	 */
	static final String AUTHORITY = "com.dradera.worldofbeer.provider";
	/**
	 * Id of the sample festival; tests expect it as the event_id extra and in server paths such as
	 * events/100/contests.
	 */
	static final long FESTIVAL = 100;
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is static and started once per JVM. Each test class runs this, and binding
		// port 18765 a second time would fail. The port must match the localhost URLs that HubTest
		// expects.
		if (server == null)
			server = FestivalServer.start(Paths.get("stubs/data"), 18765);
	}

	@Before
	public void resetServer() {
		// Runs before every test, while the server itself lives on across test classes.
		FestivalServer.reset();
	}

	/**
	 * Lets the app's background tasks end and their results reach the main looper, so that nothing
	 * of this test runs in the next. A task the pool hands to a thread is briefly neither queued nor
	 * active, so the pool is looked at again after a pause.
	 */
	@After
	public void finishBackgroundTasks() throws InterruptedException {
		// THREAD_POOL_EXECUTOR is declared as an Executor; the cast gives access to the active
		// count and the queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		BooleanSupplier done = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle();
		// waitFor idles the main looper, so results that finishing tasks post are delivered before
		// the check is repeated.
		do {
			waitFor(done);
			Thread.sleep(50);
		} while (!done.getAsBoolean());
	}

	static Uri uri(String path) {
		return Uri.parse("content://" + AUTHORITY + "/" + path);
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(BooleanSupplier condition) {
		// A 20 s deadline: a condition that never holds fails with "timed out" instead of hanging
		// the run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Runs the main-thread work posted so far, such as task results; the sleep gives
			// background threads time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Delivers work posted together with the state that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Number of rows a provider query gives, 0 for none. */
	static int count(String path, String... projection) {
		Cursor c = resolver().query(uri(path), projection, null, null, null);
		// A null cursor counts as no rows, so waitFor keeps polling until the provider answers.
		if (c == null)
			return 0;
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A stored field of the first row a provider path gives. */
	static long read(String path, String field) {
		Cursor c = resolver().query(uri(path), new String[] { field }, null, null, null);
		c.moveToFirst();
		long value = c.getLong(1);
		c.close();
		return value;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Stores a field (tagged, rating, note) of one of the festival's items through the provider. */
	static void store(long item, String field, Object value) {
		ContentValues values = new ContentValues();
		// Only Boolean and Integer values are handled; any other type fails the Integer cast with
		// a ClassCastException.
		if (value instanceof Boolean)
			values.put(field, (Boolean) value);
		else
			values.put(field, (Integer) value);
		resolver().insert(uri("events/" + FESTIVAL + "/items/" + item), values);
	}

	/** Loads the festival's data through the provider, as the screens do. */
	static void loadFestival() {
		// A non-empty name query is taken to mean that the festival's data has reached the
		// provider.
		waitFor(() -> count("events/" + FESTIVAL, "name") > 0);
	}
}

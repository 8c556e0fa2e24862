/*
 * Robolectric tests for RemoteLogger and DetailLogger. A local HttpServer records each request's
 * path, headers and body and answers with a queued status, or 200 when none is queued.
 * startService calls are only recorded, so deliver passes them to RemoteLoggerService's
 * onStartCommand. The tests then check compression, content types, URL choice, rejection of empty
 * input, one retry after a failed response, and that nothing is sent after close.
 */
package com.lorrelio.android.remotelogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.meldatra.rotksea.MainActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {
	private HttpServer server;
	private final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
	private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
	private String url;
	private Application application;
	private ServiceController<RemoteLoggerService> service;
	private int startId;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers with a response length of
		// -1, meaning no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(new Object[] {exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
					exchange.getRequestBody().readAllBytes()});
			Integer status = statuses.poll();
			exchange.sendResponseHeaders(status == null ? 200 : status, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Building MainActivity runs RemoteLogger.set_activity, which the loggers need before they
		// start the service.
		application = Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
		// Only created here; commands reach it through deliver.
		service = Robolectric.buildService(RemoteLoggerService.class).create();
	}

	@After
	public void stop() {
		// Each test's worker ends, so the next test's service is the only one waiting for work.
		DetailLogger.close();
		deliver();
		server.stop(0);
	}

	/** Hands the intents that startService recorded to the service, as Android would. */
	private void deliver() {
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			// Each delivery gets a new, increasing start id, as Android assigns them.
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private Object[] request() throws Exception {
		// Waits up to five seconds and gives null if no request came.
		return requests.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void sendsLogs() throws Exception {
		// An empty key is refused; "GONE" deletes "gone", so keys are matched without regard to
		// case.
		assertFalse(DetailLogger.setAttr("", "x"));
		DetailLogger.setAttr("OS", "android");
		DetailLogger.setAttr("gone", "x");
		assertTrue(DetailLogger.delAttr("GONE"));
		DetailLogger.set_url(url + "/default");
		assertTrue(DetailLogger.sendLog("hello"));
		deliver();
		Object[] request = request();
		assertEquals("/default", request[0]);
		Headers headers = (Headers) request[1];
		// DetailLogger sends gzip with a compress header. Its body is lower-cased "key:value"
		// pairs joined by semicolons, followed by the text under "body".
		assertEquals("zip", headers.getFirst("compress"));
		assertEquals("text/plain", headers.getFirst("Content-Type"));
		byte[] body = new GZIPInputStream(new ByteArrayInputStream((byte[]) request[2])).readAllBytes();
		assertEquals("os:android;body:hello", new String(body, "UTF-8"));

		DetailLogger.sendLog("there", url + "/other");
		RemoteLogger.send_remote_data(RemoteLoggerService.COMPRESS_NONE, new byte[] {1, 2, 3});
		RemoteLogger.send_remote_logger(RemoteLoggerService.COMPRESS_NONE, RemoteLoggerService.DATATYPE_DATA,
				new byte[] {4}, url + "/address");
		// Requests are sent in the order queued: the explicit /other URL, then raw data to the
		// default URL, then /address.
		deliver();
		assertEquals("/other", request()[0]);
		request = request();
		assertEquals("/default", request[0]);
		// COMPRESS_NONE sends the bytes as they are, with no compress header and an octet-stream
		// type.
		assertNull(((Headers) request[1]).getFirst("compress"));
		assertEquals("application/octet-stream", ((Headers) request[1]).getFirst("Content-Type"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) request[2]);
		assertEquals("/address", request()[0]);
	}

	@Test
	public void refusesEmptyLogs() {
		RemoteLogger.set_url_default(url);
		// An empty string, the form with 0 as its second value, and an empty byte array are each
		// refused.
		assertFalse(RemoteLogger.send_remote_logger(1, ""));
		assertFalse(RemoteLogger.send_remote_logger(1, 0, new byte[] {1}));
		assertFalse(RemoteLogger.send_remote_data(1, new byte[0]));
		RemoteLogger.set_url_default(null);
		// With no default URL both senders refuse, and no service start is recorded.
		assertFalse(RemoteLogger.send_remote_logger(1, "text"));
		assertFalse(DetailLogger.sendLog("text"));
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void retriesThenCloses() throws Exception {
		// A null intent with the retry flag is how a sticky service is restarted.
		service.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId); // a sticky restart
		// The first reply is 500, so the same payload is expected twice: one failure and one
		// retry.
		statuses.add(500);
		RemoteLogger.send_remote_logger(0, 1, "again".getBytes(), url);
		deliver();
		assertArrayEquals("again".getBytes(), (byte[]) request()[2]);
		assertArrayEquals("again".getBytes(), (byte[]) request()[2]);

		// After close, a later send produces no request within a second.
		assertTrue(DetailLogger.close());
		RemoteLogger.send_remote_logger(0, 1, "late".getBytes(), url);
		deliver();
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}
}

package com.zalderix.sms.mission.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalderix.mission.MissionCenter;
import com.zalderix.mission.MissionConfig;
import com.zalderix.sms.mission.core.monitor.adaptor.EngineStatusTestImpl;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Monitor and engine client on loopback, joined as SmsEngineMonitor.main and MissionCenter join them.
 */
public class SmsEngineMonitorTest {

	private static SmsEngineMonitor monitor;

	@BeforeClass
	public static void startMonitor() {
		Map m = new HashMap();
		m.put("ip", "127.0.0.1");
		m.put("port", "9001");
		m.put("local-host", "127.0.0.1");
		m.put("autoReport", "false");
		m.put("autoGetReport", "false");
		m.put("checkInterval", "60");
		m.put("getReportInterval", "10000");
		monitor = new SmsEngineMonitor(m);
		// beginListen is called before the monitor, itself a Runnable, is started on its own
		// thread.
		monitor.beginListen();
		new Thread(monitor).start();
	}

	/**
	 * Linear search of queryAllStatus by the "name" entry; null when no record has that name.
	 */
	private static Map record(String name) {
		for (Iterator i = monitor.queryAllStatus().iterator(); i.hasNext();) {
			Map info = (Map) i.next();
			if (name.equals(info.get("name"))) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Finds a live thread by its name through getAllStackTraces, so tests can join threads the
	 * code under test starts; null when none matches.
	 */
	private static Thread thread(String name) {
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			Thread t = (Thread) i.next();
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Binds port 0 on loopback to get a port number the system chose, then closes it so nothing
	 * listens there.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		return s.getLocalPort();
	}

	@Test
	public void engineRegistersReportsAnswersQueriesAndShutsDown() throws Exception {
		final CountDownLatch ended = new CountDownLatch(1);
		// endMission counts down instead of calling System.exit, so the client's shutdown can be
		// awaited without ending the test JVM.
		MissionCenter mc = new MissionCenter() {
			@Override
			public void endMission() {
				ended.countDown();
			}
		};
		Map params = new MissionConfig().getConfigParams("EngineClient");
		final SmsEngineClient client = new SmsEngineClient(params, new EngineStatusTestImpl());
		client.setMc(mc);
		// beginListen runs on its own thread so this thread is free to register, report and query.
		Thread listener = new Thread(client::beginListen);
		listener.start();

		SmsEngineRegisterResp registered = client.register();
		assertEquals("0", registered.getResult());
		// Matches the autoReport "false" that startMonitor gives the monitor.
		assertEquals("false", registered.getAutoReport());
		String name = (String) params.get("name");
		Map record = record(name);
		assertEquals("success", client.report().getStatus());
		assertTrue(((String) record.get("status")).matches("\\d+"));

		SmsEngineQReportResp answer = null;
		// Up to four tries, as queryStatus can return null for a failed try.
		for (int i = 0; answer == null && i < 4; i++) {
			answer = (SmsEngineQReportResp) monitor.queryStatus(name);
		}
		assertNotNull(answer);
		assertEquals(answer.getStatus(), record.get("status"));
		assertEquals(answer.getMtQuantity(), record.get("mtQuantity"));
		assertEquals(answer.getMoQuantity(), record.get("moQuantity"));
		assertEquals(answer.getMtSuccessQuantity(), record.get("mtSuccessQuantity"));

		// After main runs with no arguments, endMission must be called within ten seconds, the
		// record's status must read "3", and both the listener thread and "smsengine-reportThread"
		// must end.
		SmsEngineClient.main(new String[0]);
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertEquals("3", record.get("status"));
		listener.join(5000);
		assertFalse(listener.isAlive());
		Thread reporter = thread("smsengine-reportThread");
		reporter.join(15000);
		assertFalse(reporter.isAlive());
	}

	@Test
	public void engineRegistersOverItsOwnConnectionWhenTheMonitorsComesFirst() throws Exception {
		Map params = new HashMap();
		params.put("ip", "127.0.0.1");
		params.put("port", String.valueOf(freePort()));
		params.put("name", "polled-engine");
		params.put("serverip", "127.0.0.1");
		params.put("serverport", "9001");
		params.put("reportInterval", "10");
		params.put("maxIdleTime", "1");
		params.put("checkConnInterval", "1");
		SmsEngineClient client = new SmsEngineClient(params, new EngineStatusTestImpl());
		client.setMc(new MissionCenter() {
			@Override
			public void endMission() {
			}
		});
		new Thread(client::beginListen).start();
		// Three seconds for the engine to listen and the monitor to reach it first; the query must
		// then succeed, and a later register still returns "0".
		Thread.sleep(3000);
		assertNotNull(monitor.queryStatus("polled-engine"));
		assertEquals("0", client.register().getResult());
		client.shutdown();
	}

	@Test
	public void enginesReportWhileAllStatusIsQueried() {
		// Adds 5000 records under new names while this thread keeps iterating all records; the
		// test passes when neither side throws.
		Thread reporting = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				SmsEngineReportMessage report = new SmsEngineReportMessage();
				report.setName("reporting-" + i);
				report.setStatus("3");
				monitor.onReport(report);
			}
		});
		reporting.start();
		while (reporting.isAlive()) {
			monitor.queryAllStatus();
		}
	}

	@Test
	public void inboundConnectionClosesWhenIdleOrWhenThePeerCloses() throws Exception {
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Socket idle = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket closing = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		for (int i = 0; i < 2; i++) {
			Socket accepted = server.accept();
			// A 300 ms read timeout on each accepted socket; the idle peer must then see end of
			// stream, -1, within five seconds.
			accepted.setSoTimeout(300);
			new SmsEngineConnection(null, null, false).attach(null, accepted);
		}
		// attach starts a receive thread named after the peer's address and port plus
		// "-listener-receive"; closing that peer must end it within two seconds.
		Thread receiver = thread("127.0.0.1:" + closing.getLocalPort() + "-listener-receive");
		closing.close();
		idle.setSoTimeout(5000);
		assertEquals(-1, idle.getInputStream().read());
		receiver.join(2000);
		assertFalse(receiver.isAlive());
		server.close();
	}

	@Test
	public void unregisterOfAnUnknownNameHasNoResult() {
		SmsEngineUnregisterMessage msg = new SmsEngineUnregisterMessage();
		msg.setName("never-registered");
		// An unknown name gets a null result and leaves no record behind.
		assertNull(monitor.onUnregister(msg).getResult());
		assertNull(record("never-registered"));
	}

	@Test
	public void engineThatNoLongerListensIsMarkedDead() throws Exception {
		int port = freePort();
		Map m = new HashMap();
		m.put("ip", "127.0.0.1");
		m.put("port", Integer.valueOf(9001));
		SmsEngineConnection conn = new SmsEngineConnection(m, null, true);
		SmsEngineRegisterMessage msg = new SmsEngineRegisterMessage();
		msg.setName("gone-engine");
		msg.setIp("127.0.0.1");
		msg.setPort(port);
		msg.setChannelId("4");
		// Registers an engine at a port where nothing listens; the new record starts with tryTimes
		// 1.
		assertEquals("0", ((SmsEngineRegisterResp) conn.send(msg)).getResult());

		Map record = record("gone-engine");
		assertEquals(1, record.get("tryTimes"));
		// Each failed query returns null, raises tryTimes by one and keeps status "0", for tries
		// 2, 3 and 4.
		for (int tries = 2; tries < 5; tries++) {
			assertNull(monitor.queryStatus("gone-engine"));
			assertEquals(tries, record.get("tryTimes"));
			assertEquals("0", record.get("status"));
		}
		// The next failed query marks the record "3" and removes tryTimes; a later queryAllStatus
		// does not bring it back.
		monitor.queryStatus("gone-engine");
		assertEquals("3", record.get("status"));
		assertNull(record.get("tryTimes"));
		record("gone-engine");
		assertNull(record.get("tryTimes"));
	}
}

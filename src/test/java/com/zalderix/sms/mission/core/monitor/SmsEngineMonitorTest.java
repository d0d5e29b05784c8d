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
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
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
		monitor.beginListen();
		new Thread(monitor).start();
	}

	private static Map record(String name) {
		for (Iterator i = monitor.queryAllStatus().iterator(); i.hasNext();) {
			Map info = (Map) i.next();
			if (name.equals(info.get("name"))) {
				return info;
			}
		}
		return null;
	}

	@Test
	public void engineRegistersReportsAnswersQueriesAndShutsDown() throws Exception {
		final CountDownLatch ended = new CountDownLatch(1);
		MissionCenter mc = new MissionCenter() {
			@Override
			public void endMission() {
				ended.countDown();
			}
		};
		Map params = new MissionConfig().getConfigParams("EngineClient");
		final SmsEngineClient client = new SmsEngineClient(params, new EngineStatusTestImpl());
		client.setMc(mc);
		Thread listener = new Thread(client::beginListen);
		listener.start();

		SmsEngineRegisterResp registered = client.register();
		assertEquals("0", registered.getResult());
		assertEquals("false", registered.getAutoReport());
		String name = (String) params.get("name");
		Map record = record(name);
		assertEquals("success", client.report().getStatus());
		assertTrue(((String) record.get("status")).matches("\\d+"));

		SmsEngineQReportResp answer = null;
		for (int i = 0; answer == null && i < 4; i++) {
			answer = (SmsEngineQReportResp) monitor.queryStatus(name);
		}
		assertNotNull(answer);
		assertEquals(answer.getStatus(), record.get("status"));
		assertEquals(answer.getMtQuantity(), record.get("mtQuantity"));
		assertEquals(answer.getMoQuantity(), record.get("moQuantity"));
		assertEquals(answer.getMtSuccessQuantity(), record.get("mtSuccessQuantity"));

		SmsEngineClient.main(new String[0]);
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertEquals("3", record.get("status"));
		listener.join(5000);
		assertFalse(listener.isAlive());
	}

	@Test
	public void unregisterOfAnUnknownNameHasNoResult() {
		SmsEngineUnregisterMessage msg = new SmsEngineUnregisterMessage();
		msg.setName("never-registered");
		assertNull(monitor.onUnregister(msg).getResult());
		assertNull(record("never-registered"));
	}

	@Test
	public void engineThatNoLongerListensIsMarkedDead() throws Exception {
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = gone.getLocalPort();
		gone.close();
		Map m = new HashMap();
		m.put("ip", "127.0.0.1");
		m.put("port", Integer.valueOf(9001));
		SmsEngineConnection conn = new SmsEngineConnection(m, null, true);
		SmsEngineRegisterMessage msg = new SmsEngineRegisterMessage();
		msg.setName("gone-engine");
		msg.setIp("127.0.0.1");
		msg.setPort(port);
		msg.setChannelId("4");
		assertEquals("0", ((SmsEngineRegisterResp) conn.send(msg)).getResult());

		Map record = record("gone-engine");
		assertEquals(1, record.get("tryTimes"));
		for (int tries = 2; tries < 5; tries++) {
			assertNull(monitor.queryStatus("gone-engine"));
			assertEquals(tries, record.get("tryTimes"));
			assertEquals("0", record.get("status"));
		}
		monitor.queryStatus("gone-engine");
		assertEquals("3", record.get("status"));
		assertNull(record.get("tryTimes"));
		record("gone-engine");
		assertNull(record.get("tryTimes"));
	}
}

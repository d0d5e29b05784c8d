/*
 * Checks that each message type comes back unchanged through its XML text and through a byte
 * stream, and that the reader throws, skips or returns null for bad input. Equality is judged on
 * toXML output, so a field that toXML does not print goes unchecked.
 */
package com.zalderix.sms.mission.core.monitor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineShutdownClientMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterResp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SmsEngineReaderTest {

	@Test
	public void everyMessageComesBackAsItWasWritten() throws Exception {
		SmsEngineRegisterMessage register = new SmsEngineRegisterMessage();
		register.setName("engine-1");
		register.setIp("127.0.0.1");
		register.setPort(7001);
		register.setChannelId("4,7,8");
		SmsEngineRegisterResp registerResp = new SmsEngineRegisterResp();
		registerResp.setResult("0");
		registerResp.setAutoReport("true");
		SmsEngineReportMessage report = new SmsEngineReportMessage();
		report.setStatus("1");
		report.setName("127.0.0.1:7001");
		report.setEngineName("engine-1");
		report.setIp("127.0.0.1");
		report.setPort(7001);
		report.setChannelId("4");
		report.setMtQuantity(300);
		report.setMoQuantity(3);
		report.setMtFailedQuantity(30);
		report.setMtSuccessQuantity(297);
		// A fractional ratio checks that decimals survive the text form.
		report.setSendRatio(32.994);
		SmsEngineReportResp reportResp = new SmsEngineReportResp();
		reportResp.setStatus("success");
		reportResp.setAutoReport("false");
		SmsEngineQReportResp qReportResp = new SmsEngineQReportResp();
		qReportResp.setStatus("2");
		qReportResp.setChannelId("4");
		qReportResp.setMtQuantity(100);
		qReportResp.setMoQuantity(1);
		qReportResp.setMtFailedQuantity(10);
		qReportResp.setMtSuccessQuantity(99);
		qReportResp.setSendRatio(10.998);
		SmsEngineUnregisterMessage unregister = new SmsEngineUnregisterMessage();
		unregister.setName("engine-1");
		SmsEngineUnregisterResp unregisterResp = new SmsEngineUnregisterResp();
		unregisterResp.setResult("0");

		// Nine messages, one of each type used here, including the two that carry only a command.
		SmsEngineMessage[] messages = { register, registerResp, report, reportResp, new SmsEngineQReportMessage(),
				qReportResp, unregister, unregisterResp, new SmsEngineShutdownClientMessage() };
		for (SmsEngineMessage sent : messages) {
			// The class must follow from the command tag, and writing the parsed message again
			// must give the same text.
			SmsEngineMessage read = SmsEngineReader.parseXML(sent.toXML());
			assertSame(sent.getClass(), read.getClass());
			assertEquals(sent.toXML(), read.toXML());
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Same check through SmsEngineWriter and read over an in-memory byte stream, with the
		// report, which has eleven fields set.
		new SmsEngineWriter(stream).write(report);
		SmsEngineMessage read = new SmsEngineReader(new ByteArrayInputStream(stream.toByteArray())).read();
		assertEquals(report.toXML(), read.toXML());
	}

	@Test
	public void badTextIsRefusedOrSkipped() throws Exception {
		try {
			SmsEngineReader.parseXML("<mms><command>register</command></mms>");
			fail("a root other than <sms> is refused");
		} catch (Exception e) {
			// The exception message is compared as exact text, so changing the reader's wording
			// fails this test.
			assertEquals("错误命令，没有sms标记", e.getMessage());
		}
		try {
			SmsEngineReader.parseXML("<sms><name>engine-1</name></sms>");
			fail("a message without <command> is refused");
		} catch (Exception e) {
			// A message with no command tag is refused the same way, with its own message.
			assertEquals("错误命令，没有command标记", e.getMessage());
		}
		// Text that is not XML, and an unknown command, give null instead of an exception.
		assertNull(SmsEngineReader.parseXML("not xml at all"));
		assertNull(SmsEngineReader.parseXML("<sms><command>no_such_command</command></sms>"));

		// A register with a non-numeric port comes first on one stream; read skips it and returns
		// the unregister that follows.
		String stream = "<sms>\n<command>register</command>\n<port>not a number</port>\n</sms>\n"
				+ new SmsEngineUnregisterMessage().toXML() + "\n";
		SmsEngineMessage read = new SmsEngineReader(new ByteArrayInputStream(stream.getBytes())).read();
		assertSame(SmsEngineUnregisterMessage.class, read.getClass());
	}
}

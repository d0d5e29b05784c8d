/*
 * Serializes each message with toXML, ends it with a line separator and flushes at once, so the
 * peer receives every message as soon as it is written.
 */
package com.zalderix.sms.mission.core.monitor.util;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SmsEngineWriter {

	protected OutputStream out;
	protected PrintWriter print;

	public SmsEngineWriter(OutputStream out) {
		this.out = out;
		this.print = new PrintWriter(out);
	}

	public void write(SmsEngineMessage msg) throws IOException {
		print.println(msg.toXML());
		print.flush();
	}

}

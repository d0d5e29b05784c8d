/*
 * Dispatches each received message by its concrete type. Register, report and unregister requests
 * go to the SmsEngineMonitor, and a report query goes to the SmsEngineClient; each of those
 * replies is written back on the same connection's writer. A shutdown-client message calls
 * SmsEngineClient.shutdown and sends no reply. Handlers are reached through the source
 * connection's monitor and client fields, so the connection must have the matching side set.
 */
package com.zalderix.sms.mission.core.monitor;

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

import java.io.IOException;

class SmsEngineEventAdapter {

	private SmsEngineMonitor monitor = null;
	private SmsEngineClient client = null;
	private SmsEngineConnection conn = null;

	public SmsEngineEventAdapter(SmsEngineMonitor monitor,SmsEngineConnection conn) {
		this.monitor = monitor;
		this.conn = conn;
	}

	public SmsEngineEventAdapter(SmsEngineClient client,SmsEngineConnection conn) {
		this.client = client;
		this.conn = conn;
	}

	/**
	 * Called by SmsEngineConnection.fireEvent for each received message.
	 */
	public void handle(SmsEngineEvent e) {
		this.handleEvent(e);
	}

	public void handleEvent(SmsEngineEvent event) {
		SmsEngineMessage msg = event.getData();
		SmsEngineMessage resp = null;

		// Messages of any type not tested below are ignored and get no reply.
		if(msg instanceof SmsEngineRegisterMessage){
			// event.source is the receiving connection; its monitor field must be non-null for
			// this branch and the report and unregister branches.
			SmsEngineRegisterResp response = event.source.monitor.onRegister((SmsEngineRegisterMessage)msg);
			try {
				// A failed write is only printed; the requester then gets no reply and its
				// blocking read times out.
				event.source.out.write(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else if(msg instanceof SmsEngineReportMessage){
			SmsEngineReportResp response = event.source.monitor.onReport((SmsEngineReportMessage)msg);
			try {
				event.source.out.write(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else if(msg instanceof SmsEngineQReportMessage){		//CLIENT
			// The only reply path on the client side; SmsEngineClient.onConnect sets the
			// connection's client field that this relies on.
			SmsEngineQReportResp response = event.source.client.onReportReq((SmsEngineQReportMessage)msg);
			try {
				event.source.out.write(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else if(msg instanceof SmsEngineUnregisterMessage){
			SmsEngineUnregisterResp response = event.source.monitor.onUnregister((SmsEngineUnregisterMessage)msg);
			try {
				event.source.out.write(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else if(msg instanceof SmsEngineShutdownClientMessage){
			// Runs on this connection's receive thread, so the whole client shutdown, including
			// the unregister exchange, happens there.
			event.source.client.shutdown();
		}
	}
}

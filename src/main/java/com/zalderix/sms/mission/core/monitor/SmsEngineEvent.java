/*
 * Carries one received message together with the connection that read it; source is
 * package-visible, while data is reached only through getData.
 */
package com.zalderix.sms.mission.core.monitor;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;

/**
 * 连接收到的一条消息，交给监听器处理
 */
class SmsEngineEvent {

	/** 收到消息的连接 */
	SmsEngineConnection source;

	private SmsEngineMessage data;

	/**
	 * @param type 未使用，调用者传null
	 */
	public SmsEngineEvent(Object type, SmsEngineConnection source, SmsEngineMessage data) {
		this.source = source;
		this.data = data;
	}

	public SmsEngineMessage getData() {
		return data;
	}
}

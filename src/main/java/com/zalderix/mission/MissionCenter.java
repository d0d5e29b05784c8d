/*
 * Starts an engine client with the EngineClient settings from mission.properties and ends the
 * process when that client calls back after closing.
 */
package com.zalderix.mission;

import com.zalderix.sms.mission.core.monitor.SmsEngineClient;
import com.zalderix.sms.mission.core.monitor.adaptor.EngineStatusTestImpl;

import java.io.IOException;
import java.util.Map;

import org.ofbiz.base.util.Debug;

/**
 * 任务中心：按MissionConfig的"EngineClient"参数启动短信引擎客户端
 */
public class MissionCenter {

	public static final String module = MissionCenter.class.getName();

	/**
	 * 引擎客户端关闭后调用；连接的接收线程仍在运行，所以结束进程
	 */
	public void endMission() {
		if(Debug.infoOn()) Debug.logInfo(" MissionCenter end mission", module);
		System.exit(0);
	}

	public static void main(String[] args) throws IOException {
		Map m = new MissionConfig().getConfigParams("EngineClient");
		SmsEngineClient client = new SmsEngineClient(m, new EngineStatusTestImpl());
		// Gives the client the center whose endMission it calls after closing; it is set before
		// beginListen starts listening.
		client.setMc(new MissionCenter());
		client.beginListen();
	}
}

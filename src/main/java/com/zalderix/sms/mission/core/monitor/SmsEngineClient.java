/*
 * Runs the engine side of a monitoring link. The constructor reads settings from a string map and
 * starts background threads. beginListen accepts incoming connections, while report, register and
 * unregister push status to a console server. Outgoing calls go through getConn, which reuses the
 * entry named serverip:serverport or opens a new client connection; both kinds sit in the same
 * conns list, which the check thread prunes by idle time. lastActiveTime lets the register thread
 * skip re-registering while traffic is recent, and shutdown unregisters, stops the threads and the
 * listener, then ends the MissionCenter, so setMc must have been called first.
 */
package com.zalderix.sms.mission.core.monitor;

import com.zalderix.mission.MissionCenter;
import com.zalderix.mission.MissionConfig;
import com.zalderix.sms.mission.core.monitor.adaptor.EngineStatusTestImpl;
import com.zalderix.sms.mission.core.monitor.adaptor.IEngineStatus;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterResp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ofbiz.base.util.Debug;

public class SmsEngineClient implements Runnable{

	/**
	 * Category name passed to every Debug call in this class.
	 */
	public static final String module = SmsEngineClient.class.getName();

	private int port;
	private String ip;
	private String name;
	private int server_port;
	private String server_ip;
	/**
	 * Kept as the raw string; only the exact value "true" starts the report thread.
	 */
	private String autoReport;

	private ServerSocket serversocket;
	/**
	 * ON is 0 and OFF is 1; status gates the accept loop in run and turns beginListen or
	 * stopListen into a no-op when already in the target state.
	 */
	private int status = OFF;

	/**
	 * These timing fields are static, so each constructor that reads an interval changes it for
	 * every instance; config values are seconds multiplied by 1000, e.g. "30" becomes 30000 ms.
	 */
	private static int maxIdleTime = 1000 * 60;
	private static int reportInterval = 1000 * 10;
	private static int checkConnInterval = 1000 * 15;
	private static int registerInterval = 1000 * 60 * 5;
	private static int ON = 0;
	private static int OFF = 1;

	/**
	 * Handed to every connection accepted in onConnect.
	 */
	private	Map args = new HashMap();
	/**
	 * Holds both accepted connections and the outgoing one made by getConn; a Vector so the accept
	 * path, getConn and the check thread can each change it.
	 */
	private List conns = new Vector();

	private IEngineStatus engineStatus;

	/**
	 * Null until the first successful exchange, which makes the first auto-register pass always
	 * try to register.
	 */
	private Date lastActiveTime;

	public MissionCenter mc;

	private WatchThread reportThread;

	private WatchThread autoRegisterThread;

	private WatchThread checkConnThread;


	/**
	 * Precondition: "port" and "serverport" must hold integer strings, or Integer.parseInt throws
	 * NumberFormatException before any thread starts; the three watch threads are started from
	 * inside this constructor.
	 */
	public SmsEngineClient(Map args,IEngineStatus s) {
		this.engineStatus = s;
		this.args = args;
		this.ip = (String)args.get("ip");
		String portString = (String)args.get("port");
		this.port = Integer.parseInt(portString);
		this.name = (String)args.get("name");						//可以为空

		this.server_ip = (String)args.get("serverip");
		String serverPortString = (String)args.get("serverport");
		this.server_port = Integer.parseInt(serverPortString);

		String reportIntervalS = (String)args.get("reportInterval");
		// Empty or missing keeps the current static value; e.g. "5" sets reportInterval to 5000
		// ms.
		if(reportIntervalS != null && reportIntervalS.length() > 0) SmsEngineClient.reportInterval = Integer.parseInt(reportIntervalS) * 1000;

		String checkConnIntervalS = (String)args.get("checkConnInterval");
		if(checkConnIntervalS != null && checkConnIntervalS.length() > 0) SmsEngineClient.checkConnInterval = Integer.parseInt(checkConnIntervalS) * 1000;

		String maxIdleTimeS = (String)args.get("maxIdleTime");
		if(maxIdleTimeS != null && maxIdleTimeS.length() > 0) SmsEngineClient.maxIdleTime = Integer.parseInt(maxIdleTimeS) * 1000;

		autoReport = (String)args.get("autoReport");										//是否自动向管理模块进行信息上报

		String registerIntervalS = (String)args.get("registerInterval");
		if(registerIntervalS != null && registerIntervalS.length() > 0) SmsEngineClient.registerInterval = Integer.parseInt(registerIntervalS) * 1000;


		if ("true".equals(autoReport)) {
			// Each pass sends one report and then sleeps reportInterval; failures from report are
			// caught so they do not escape the task.
			class ReportThread extends WatchThread {
				@Override
				public void task() {
					try {
						if(Debug.infoOn())Debug.logInfo(" SmsEngineClient autoReportThread is run",module);
						SmsEngineClient.this.report();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(reportInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				public ReportThread() {
					super("smsengine-reportThread");
				}
			};
			this.reportThread = new ReportThread();
			this.reportThread.start();
		}

		class AutoRegisterThread extends WatchThread {
			@Override
			public void task() {
				try {
					if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient autoRegisterThread is run", module);
					// Registers only after more than registerInterval without activity; e.g. with
					// the default 300000 ms, a report 120000 ms ago skips registration, and one
					// 310000 ms ago triggers it.
					if(lastActiveTime == null || (System.currentTimeMillis() - lastActiveTime.getTime() > registerInterval)) {
						SmsEngineRegisterResp resp = SmsEngineClient.this.register();
						if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient autoRegister resp " + resp, module);
					}
				} catch(Exception e) {
					e.printStackTrace();
				};
				try {
					// Sleeps a full registerInterval whether or not registration was attempted.
					Thread.sleep(registerInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			public AutoRegisterThread() {
				super("smsengine-autoRegisterThread");
			}
		}
		this.autoRegisterThread = new AutoRegisterThread();
		this.autoRegisterThread.start();

		class CheckThread extends WatchThread {
			@Override
			public void task() {
				if(Debug.infoOn())Debug.logInfo(" EngineClient CheckThread is run", module);
				if(conns != null && conns.size() > 0) {
					List toRemove = new Vector();
					// Iterates over a copy so adds from onConnect or getConn cannot disturb the
					// loop; expired entries are collected and removed together afterwards.
					for(Iterator i = new Vector(conns).iterator(); i.hasNext();) {
						SmsEngineConnection c = (SmsEngineConnection)i.next();
						if(Debug.infoOn())Debug.logInfo(" engineCilent ip : " + c.ip, module);
						if(Debug.infoOn())Debug.logInfo("        idletime : " + (System.currentTimeMillis() - c.lastActiveTime.getTime()), module);
						// With the default maxIdleTime of 60000 ms, a connection last active 75000
						// ms ago is closed and dropped, while one at 45000 ms stays.
						if(System.currentTimeMillis() - c.lastActiveTime.getTime() > maxIdleTime) {
							if(Debug.infoOn())Debug.logInfo(" remove this, because idletimd great than : " + maxIdleTime, module);
				    		c.close();
				    		toRemove.add(c);
						}
					}
					conns.removeAll(toRemove);
				}
				try {
					if(Debug.infoOn())Debug.logInfo(" SmsEngineClient checkConnThread sleeping " + checkConnInterval, module);
					// sleep is the static Thread.sleep, so it pauses this check thread.
					this.sleep(checkConnInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			public CheckThread() {
				super("smsengine-checkconnect");
			}
		}
		this.checkConnThread = new CheckThread();
		this.checkConnThread.start();
	}

	/**
	 * Binds the server socket, marks it ON and then runs the accept loop itself; run's own call
	 * back into beginListen returns at once because status is already ON. The call does not return
	 * until the accept loop ends.
	 */
	public synchronized void beginListen() {
		if(Debug.infoOn())Debug.logInfo(" SmsEngineClient begin listen on " + ip + ":" + port,module);
		if (this.status == ON) return;

		try {
			serversocket = new ServerSocket();
			// If binding fails, the IOException is printed and status stays OFF.
			serversocket.bind(new InetSocketAddress(ip, port));
			status = ON;
			// Wakes any threads waiting on this object's monitor.
			this.notifyAll();
			this.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets OFF before closing, so when the blocked accept in run fails on the closed socket, the
	 * loop sees OFF and exits.
	 */
	public void stopListen() {
		if(Debug.infoOn())Debug.logInfo(" SmsEngineMonitor stop listen on " + ip + ":" + port,module);
		if (this.status != ON) return;
		try {
			if(serversocket != null){
				status = OFF;
				serversocket.close();
				serversocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		this.beginListen();
		while (this.status == ON) {
			try {
				Socket incoming = this.serversocket.accept();
				// Each accepted socket gets a 30-second read timeout.
				incoming.setSoTimeout(1000 * 30);
				// Checked again because stopListen may have run while accept was blocked.
				if (this.status == ON) {
					this.onConnect(incoming);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (this.status != ON) {
				}
			}
		}
		synchronized (this) {
		}
	}

	/**
	 * Wraps the accepted socket in a server-side connection (asClient false opens nothing). The
	 * event adapter is added before attach, because attach starts the receive thread and its first
	 * message must already find a listener.
	 */
	public synchronized void onConnect(Socket socket) {
		String ip = socket.getInetAddress().getHostAddress();
		int port = socket.getPort();
		try {
			SmsEngineConnection conn = new SmsEngineConnection(this.args,null,false);
			conn.client = this;
			conn.addEventListener(new SmsEngineEventAdapter(this,conn));
			// attach names the connection after the remote address and port; getConn only reuses a
			// connection whose name equals serverip:serverport.
			conn.attach(this.args,socket);
			this.conns.add(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers a console query with the current engine counters; it counts as activity, so the
	 * auto-register thread holds off.
	 */
	public SmsEngineQReportResp onReportReq(SmsEngineQReportMessage report) {
		SmsEngineQReportResp resp = new SmsEngineQReportResp();
		resp.setStatus(engineStatus.getStatus());
		resp.setMtQuantity(engineStatus.getMtQuantity());
		resp.setMoQuantity(engineStatus.getMoQuantity());
		resp.setMtFailedQuantity(engineStatus.getMtFailedQuantity());
		resp.setMtSuccessQuantity(engineStatus.getMtSuccessQuantity());
		resp.setSendRatio(engineStatus.getSendRatio());
		if(Debug.infoOn()) Debug.logInfo(" onReportReq " + resp, module);
		this.lastActiveTime = new Date();
		return  resp;
		
	}

	/**
	 * Returns null when getConn yields no connection, without sending. The report's name is the
	 * local listener's ip:port, while engineName is the configured name, which may be null.
	 */
	public SmsEngineReportResp report(){
		SmsEngineReportResp resp = null;

		SmsEngineReportMessage report  = new SmsEngineReportMessage();
		report.setEngineName(name);
		report.setStatus(engineStatus.getStatus());
		report.setName(ip + ":" + port);
		report.setIp(ip);
		report.setPort(port);
		report.setMoQuantity(engineStatus.getMoQuantity());
		report.setMtQuantity(engineStatus.getMtQuantity());
		report.setMtFailedQuantity(engineStatus.getMtFailedQuantity());
		report.setMtSuccessQuantity(engineStatus.getMtSuccessQuantity());
		report.setSendRatio(engineStatus.getSendRatio());

		SmsEngineConnection conn = this.getConn();
		if(conn != null) {
			if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient conn is good", module);
			// Blocks until the reply is read or the read fails; send returns null on I/O errors,
			// so resp can be null even when a connection exists.
			resp = (SmsEngineReportResp)conn.send(report);
			if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient report response is " + resp, module);
			// Set whenever a connection was found, even if resp is null.
			this.lastActiveTime = new Date();
		}

		return resp;
	}

	/**
	 * 调用此接口，主动注册到consoleServer上，此处不是保证注册，所以返回的状态可能是未成功
	 * @return
	 */
	public SmsEngineRegisterResp register(){
		// The message fields are filled and sent only when a connection exists; otherwise the
		// method returns null.
		SmsEngineRegisterResp resp = null;

		SmsEngineRegisterMessage msg = new SmsEngineRegisterMessage();

		SmsEngineConnection conn = this.getConn();
		if(conn != null) {
			if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient conn is good", module);

			msg.setIp(ip);
			msg.setPort(port);
			msg.setName(name);
			msg.setChannelId(engineStatus.getChannelId());

			resp = (SmsEngineRegisterResp)conn.send(msg);
			if(resp != null){
				resp.getAutoReport();
			}
			this.lastActiveTime = new Date();
		}

		if(Debug.infoOn()) Debug.logInfo(
				" SmsEngineClient register response is"
				+ resp,module);
		return resp;
	}

	/**
	 * Identifies the engine to the console only by the configured name.
	 */
	public SmsEngineUnregisterResp unregister(){
		SmsEngineUnregisterResp resp = null;

		SmsEngineUnregisterMessage req = new SmsEngineUnregisterMessage();
		req.setName(name);
		SmsEngineConnection conn = this.getConn();
		if(conn != null) {
			if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient conn is good", module);
			resp = (SmsEngineUnregisterResp)conn.send(req);
			this.lastActiveTime = new Date();
		}

		if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient unregister response is "+ resp, module);

		return resp;
	}

	/**
	 * Unregisters first while the connection and threads are still up, then kills the threads and
	 * closes the listener. reportThread is null unless autoReport was "true"; the other two
	 * threads always exist.
	 */
	public void shutdown() {
		if(Debug.infoOn()) Debug.logInfo(" SmsEngineClient shutdown engine", module);

		this.unregister();
		if(this.reportThread != null) this.reportThread.kill();
		this.autoRegisterThread.kill();
		this.checkConnThread.kill();
		this.stopListen();
		this.mc.endMission();
	}
	   /**
     * 取得一个连接( SmsConnection )
     * @return SmsConnection 返回一个连接
     */
	private SmsEngineConnection getConn() {
		// Scans conns in order for the outgoing console connection; the loop stops at the first
		// match because result is then non-null.
		SmsEngineConnection result = null;
		for(int i = 0; result == null && i < conns.size(); i++) {
			SmsEngineConnection c = (SmsEngineConnection)conns.get(i);
			if((server_ip + ":" + server_port).equals(c.name)) result = c;		//监控端连过来的连接不用于发送
		}
		if(result == null) {
			Map m  = new HashMap();
			m.put("ip", this.server_ip);
			// server_port is boxed to Integer here, which the client-side connection constructor
			// casts it back to.
			m.put("port", this.server_port);
			try {
				// Connects at once; if the console is unreachable, the error is printed and null
				// is returned. The next call tries again, because nothing was added to conns.
				result = new SmsEngineConnection(m,null,true);
				conns.add(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
	/**
	 * 此处的main函数无用, 只用于单元测试
	 * @param args
	 * @throws IOException
	 */
	public static void main2(String[] args) throws IOException {
		// The constructor multiplies interval values by 1000 as seconds, so "10000" here becomes a
		// 10000000 ms report interval.
		IEngineStatus s = new EngineStatusTestImpl();
		Map m = new HashMap();
		m.put("ip", "127.0.0.1");
		m.put("name", "127.0.0.1:7001");
		m.put("port", "7001");
		m.put("serverip", "127.0.0.1");
		m.put("serverport", "9001");
		m.put("local-host", "127.0.0.1");
		m.put("autoReport", "false");
		m.put("reportInterval", "10000");
		m.put("registerInterval", "300000");
		SmsEngineClient client  = new SmsEngineClient(m, s);
		client.beginListen();
	}
	
	/**
	 * Sends a shutdown_client command as raw XML bytes to the configured EngineClient listener,
	 * then closes without reading any reply.
	 */
	public static void main(String[] args) throws IOException {

		MissionConfig c = new MissionConfig();
		Map m = c.getConfigParams("EngineClient");
		String ip = (String)m.get("ip");
		String ports = (String)m.get("port");
		int port = Integer.parseInt(ports);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>shutdown_client</command>\n");
		sb.append("</sms>");
   
		Socket socket = new Socket(ip, port);
		socket.getOutputStream().write(sb.toString().getBytes());
		socket.getOutputStream().flush();
		socket.close();

	}

	public MissionCenter getMc() {
		return mc;
	}

	/**
	 * Must be called before shutdown, which calls endMission on this reference.
	 */
	public void setMc(MissionCenter mc) {
		this.mc = mc;
	}
}

/*
 * Runs a TCP server that accepts connections from SMS engines and keeps a per-engine status map,
 * keyed by engine name, which register, report, unregister and query replies update. Call
 * beginListen to bind the server socket, then run the object on its own thread; run accepts
 * sockets while status is ON and otherwise waits on this object's monitor until beginListen's
 * notifyAll or a 10 s timeout. Each accepted socket becomes an SmsEngineConnection stored in the
 * shared serconns map under an "ip:port" key. The constructor starts a check thread whose task
 * closes connections idle longer than maxIdleTime. When autoGetReport is "true" it also starts a
 * thread whose task calls queryAllStatus and then sleeps; queryStatus sends a query to one engine
 * and copies the reply into its status map, and countTry marks the engine "3" after repeated
 * failures.
 */
package com.zalderix.sms.mission.core.monitor;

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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ofbiz.base.util.Debug;

/**
 * 短信引擎监控服务器
 */
public class SmsEngineMonitor implements Runnable {
    /**
     * Logger category passed to every Debug.logInfo call in this class.
     */
    public static final String module = SmsEngineMonitor.class.getName();
    /** 服务器监听的ip地址 */
    private String ip;
    /** 服务器监听的端口 */
    private int port;
    /**
     * 服务器的socket,用来accept引擎的连接请求
     */
    private ServerSocket serversocket;
    /** 服务器的状态：监听|非监听 */
    private int status = OFF;
    /** 如果一个连接超过maxIdleTime没用使用，将被删掉 */
    private static int maxIdleTime = 60000;
    /**
     * countTry marks an engine status "3" when its failure count reaches this value; the count is
     * not reset by a successful query, only when it reaches the limit.
     */
    private static int maxTryTimes = 5;
    /** 没隔checkInterval的时间对连接数组进行一次检测 */
    private static int checkInterval = 10000;
    /**
     * Milliseconds between rounds of the report thread; like checkInterval it is static, so a
     * constructor reading new settings changes the value for every instance's threads.
     */
    private static int getReportInterval = 10000;
    /**
     * status values: status starts OFF, so run only waits until beginListen sets ON.
     */
    private static int ON = 0;
    private static int OFF = 1;
    /** 连接参数 */
    private Map args = new HashMap();
    /** 保存所有的和后台服务器连接 */
    private Map serconns;
    /**
     * Engine name to a Map with keys such as ip, port, status, the mo/mt counters, reportTime and
     * tryTimes; single get/put calls are synchronized, but iteration must lock the map or walk a
     * copy.
     */
    private Map registerClients = Collections.synchronizedMap(new HashMap());
    /** 引擎端是否定时上报状态 */
    private String autoReport;
    /** 监控是否定时采集引擎端报告 */
    private String autoGetReport;
    /** 检查thread */
    private WatchThread checkThread;
    /**
     * Stays null unless autoGetReport is "true".
     */
    private WatchThread getReportThread;

    /**
     * 构造器
     * 
     * @param args Map sms联通方式参数
     */
    public SmsEngineMonitor(Map args) {
        this.args = args;
        ip = (String) args.get("ip");
        String portString = (String) args.get("port");
        // A missing or non-numeric "port" makes parseInt throw NumberFormatException, so the
        // constructor fails before any thread starts.
        this.port = Integer.parseInt(portString);
        autoReport = (String) args.get("autoReport");
        autoGetReport = (String) args.get("autoGetReport");
        String intervalString = (String) args.get("checkInterval");
        if (intervalString != null && intervalString.length() > 0) {
            // The setting is in seconds: "60" becomes 60000 ms; an absent or empty value keeps the
            // 10000 ms default.
            checkInterval = Integer.parseInt(intervalString) * 1000;
        }
        intervalString = (String) args.get("getReportInterval");
        if (intervalString != null && intervalString.length() > 0) {
            // Also seconds: main's "10000" becomes 10,000,000 ms.
            getReportInterval = Integer.parseInt(intervalString) * 1000;
        }
        /** 引擎采集状态 */
        if ("true".equals(autoGetReport)) {
            class GetReportThread extends WatchThread {
                public void task() {
                    try {
                        if (Debug.infoOn())
                            Debug.logInfo(" EngineMonitor GetReportThread is run", module);
                        try {
                            // The returned list is not used; the logging below reads
                            // registerClients directly.
                            queryAllStatus();
                            if (Debug.infoOn()) {
                                Debug.logInfo(" rquery engine status : ", module);
                                // Locking the synchronized map while iterating keeps
                                // onRegister/onReport puts on other threads from causing
                                // ConcurrentModificationException.
                                synchronized (registerClients) {
                                    Iterator it = registerClients.keySet().iterator();
                                    while (it.hasNext()) {
                                        String key = (String) it.next();
                                        Debug.logInfo("       " + key + " : " + registerClients.get(key), module);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {}
                    try {
                        if (Debug.infoOn())
                            Debug.logInfo(" SmsEngineMonitor GetReportThread sleeping " + getReportInterval, module);
                        // The pause between query rounds happens here, at the end of each task
                        // call.
                        sleep(getReportInterval);
                    } catch (InterruptedException e) {}
                }

                public GetReportThread() {
                    super("smsengine-getReport");
                }
            }
            getReportThread = new GetReportThread();
            getReportThread.start();
        }
        class CheckThread extends WatchThread {
            public void task() {
                try {
                    if (Debug.infoOn()) {
                        Debug.logInfo(" EngineMonitor CheckThread is run", module);
                        Debug.logInfo("                            conns\n" + serconns, module);
                    }
                    // serconns is null until the first onConnect, so nothing is checked before an
                    // engine has connected.
                    if (serconns != null && serconns.size() > 0) {
                        List toRemove = new Vector();
                        // Walks a copy of the values so closing connections and concurrent puts
                        // cannot disturb the iteration; removal is deferred to after the loop.
                        Iterator it = new Vector(serconns.values()).iterator();
                        while (it.hasNext()) {
                            SmsEngineConnection c = (SmsEngineConnection) it.next();
                            if (Debug.infoOn()) {
                                Debug.logInfo(" engineCilent ip : " + c.ip, module);
                                Debug.logInfo("        idletime : " + (System.currentTimeMillis() - c.lastActiveTime.getTime()), module);
                            }
                            // Example: a connection last active 70000 ms ago exceeds maxIdleTime
                            // 60000, so it is closed and queued for removal.
                            if (System.currentTimeMillis() - c.lastActiveTime.getTime() > maxIdleTime) {
                                if (Debug.infoOn()) {
                                    Debug.logInfo(" remove this, because idletimd great than : " + maxIdleTime, module);
                                }
                                c.close();
                                toRemove.add(c);
                            }
                        }
                        // Removes through the values view, which drops every map entry whose
                        // connection is in toRemove.
                        serconns.values().removeAll(toRemove);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (Debug.infoOn())
                        Debug.logInfo(" SmsEngineMonitor sleeping " + checkInterval, module);
                    // Sleep time between idle checks, taken from checkInterval at each round.
                    sleep(checkInterval);
                } catch (InterruptedException e) {}
            }

            public CheckThread() {
                super("smsengine-checkconnect");
            }
        }
        /** 引擎保持连接 */
        checkThread = new CheckThread();
        checkThread.start();
    }

    /**
     * Precondition: engineId must be a key of registerClients and serconns must already exist
     * (onConnect creates it); otherwise a NullPointerException is thrown. Returns the reply, or
     * null when no connection could be made or the engine did not answer.
     */
    public SmsEngineReportResp queryStatus(String engineId) {
        if (Debug.infoOn()) {
            Debug.logInfo(" SmsEngineMonitor queryStatus, engineId : " + engineId, module);
        }
        Map register = (Map) registerClients.get(engineId);
        // Builds the connection key in the same "ip:port" form that onConnect uses, here from the
        // engine's registered address.
        String name = register.get("ip") + ":" + register.get("port");
        SmsEngineQReportMessage req = new SmsEngineQReportMessage();
        SmsEngineQReportResp resp = null;
        SmsEngineConnection conn = (SmsEngineConnection) serconns.get(name);
        if (conn == null) {
            if (Debug.infoOn())
                Debug.logInfo(" no such connect , so create new connect", module);
            Map m = new HashMap();
            m.put("ip", register.get("ip"));
            m.put("port", register.get("port"));
            m.put("local-host", args.get("local-host"));
            try {
                // Creates an outbound connection to the engine's registered address with the
                // monitor's local-host setting; it is stored under conn.name.
                conn = new SmsEngineConnection(m, serconns, true);
                serconns.put(conn.name, conn);
                if (Debug.infoOn())
                    Debug.logInfo(" ip : " + conn.ip + " , port : " + conn.port, module);
            } catch (IOException e) {
                if (Debug.infoOn())
                    Debug.logInfo(" create conn meet error", module);
            }
        }
        // A failed connection attempt counts as a failure just like a missing reply.
        if (conn == null) {
            countTry(register, engineId);
        } else {
            resp = (SmsEngineQReportResp) conn.send(req);
            if (Debug.infoOn()) {
                Debug.logInfo(" reportQuery resp : " + resp, module);
            }
            if (resp != null) { // 如果resp的返回为null,则不对注册的name进行修改
                // A reply overwrites status and counters and stamps reportTime; tryTimes is left
                // as it was.
                register.put("status", resp.getStatus());
                register.put("moQuantity", resp.getMoQuantity());
                register.put("mtQuantity", resp.getMtQuantity());
                register.put("mtFailedQuantity", resp.getMtFailedQuantity());
                register.put("mtSuccessQuantity", resp.getMtSuccessQuantity());
                register.put("sendRatio", resp.getSendRatio());
                register.put("reportTime", new Date());
            } else {
                countTry(register, engineId);
            }
        }
        return resp;
    }

    /** 连不上引擎或引擎没有应答，累计尝试次数，达到maxTryTimes后标记为死掉("3") */
    private void countTry(Map register, String engineId) {
        // Example: tryTimes null becomes 1; tryTimes 4 becomes 5, which reaches maxTryTimes, so
        // the count is cleared and status set to "3"; the next failure starts again at 1.
        Integer tryTimes = (Integer) register.get("tryTimes");
        if (tryTimes == null) {
            tryTimes = new Integer(1);
        } else {
            tryTimes = new Integer(tryTimes.intValue() + 1);
        }
        register.put("tryTimes", tryTimes);
        if (tryTimes.intValue() >= maxTryTimes) {
            if (Debug.infoOn()) {
                Debug.logInfo(" the client " + engineId + " is dead, remove it!", module);
            }
            // Clearing the count makes the next failure start from 1.
            register.put("tryTimes", null);
            register.put("status", "3");
        }
    }

    /**
     * Returns one status map per registered engine, or an empty list when none are registered.
     * Engines with status "3" are not queried but still appear; they are queried again only after
     * onRegister sets "0" or onReport stores another status.
     */
    public List queryAllStatus() {
        if (Debug.infoOn()) {
            Debug.logInfo(" query all engine status ", module);
        }
        List report = new Vector();
        if (registerClients != null && registerClients.size() > 0) {
            // Iterates a copy of the keys because registrations may arrive during the slow
            // per-engine queries, which run without holding the map lock.
            Iterator it = new Vector(registerClients.keySet()).iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Map info = (Map) registerClients.get(key);
                if ("3".equals(info.get("status"))) {
                    report.add(info);
                } else {
                    queryStatus(key);
                    // Re-reads the entry so the list holds the map as it stands after queryStatus
                    // updated it.
                    report.add(registerClients.get(key));
                }
            }
            return report;
        }
        return report;
    }

    /** 开始监听 */
    public synchronized void beginListen() {
        if (Debug.infoOn()) {
            Debug.logInfo(" SmsEngineMonitor begin listen on " + this.ip + ":" + this.port, module);
        }
        if (status == ON)
            return;
        try {
            serversocket = new ServerSocket();
            serversocket.bind(new InetSocketAddress(this.ip, this.port));
            status = ON;
            // Wakes run, which may be waiting on this object's monitor.
            notifyAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 停止监听,但没有停止已经建立的连接 */
    public synchronized void stopListen() {
        if (Debug.infoOn()) {
            Debug.logInfo(" SmsEngineMonitor end listen on " + this.ip + ":" + this.port, module);
        }
        if (status != ON) {
            return;
        }
        try {
            if (serversocket != null) {
                status = OFF;
                serversocket.close();
                serversocket = null;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Loops for the life of the thread. accept blocks outside the object lock, so beginListen and
     * stopListen can still run meanwhile.
     */
    public void run() {
        while (true) {
            if (status == ON) {
                try {
                    Socket incoming = serversocket.accept();
                    // Each engine socket gets a 30 s read timeout.
                    incoming.setSoTimeout(30000);
                    // Status is checked again because stopListen may have run while accept was
                    // blocked.
                    if (status == ON)
                        onConnect(incoming);
                    continue;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (status != ON) {
                    }
                    continue;
                }
            }
            synchronized (this) {
                try {
                    // Timed wait so the loop rechecks status every 10 s even without a notifyAll.
                    wait(10000L);
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Creates serconns on first use, wraps the socket in a connection built from the monitor's own
     * args, and stores it under the peer's "peerIP:port" key; a failure is only logged and the
     * socket is left as is.
     */
    public synchronized void onConnect(Socket socket) {
        String peerIP = socket.getInetAddress().getHostAddress();
        int port = socket.getPort();
        if (serconns == null) {
            serconns = Collections.synchronizedMap(new HashMap());
        }
        try {
            SmsEngineConnection conn = new SmsEngineConnection(args, serconns, false);
            conn.monitor = this;
            // The adapter gets both this monitor and the connection, linking the connection's
            // events back to this monitor.
            conn.addEventListener(new SmsEngineEventAdapter(this, conn));
            conn.attach(args, socket);
            serconns.put(peerIP + ":" + port, conn);
        } catch (IOException e) {
            if (Debug.infoOn())
                Debug.logInfo(" create conn meet error", module);
        }
    }

    /**
     * Creates an entry for an unknown name, keeping the original registerTime on later reports,
     * then replaces address, counters and status with the reported values. The reply is always
     * "success", and tryTimes is left untouched.
     */
    public SmsEngineReportResp onReport(SmsEngineReportMessage report) {
        String clientName = report.getName();
        Map m = (Map) registerClients.get(clientName);
        if (m == null) {
            m = new HashMap();
            m.put("name", report.getName());
            m.put("registerTime", new Date());
        }
        m.put("ip", report.getIp());
        m.put("port", report.getPort());
        m.put("moQuantity", report.getMoQuantity());
        m.put("mtQuantity", report.getMtQuantity());
        m.put("mtFailedQuantity", report.getMtFailedQuantity());
        m.put("mtSuccessQuantity", report.getMtSuccessQuantity());
        m.put("sendRatio", report.getSendRatio());
        m.put("status", report.getStatus());
        m.put("engineName", report.getEngineName());
        m.put("reportTime", new Date());
        registerClients.put(clientName, m);
        SmsEngineReportResp resp = new SmsEngineReportResp();
        resp.setStatus("success");
        return resp;
    }

    /**
     * Registering always sets status to "0", so an engine marked "3" is queried again. A
     * re-registering engine keeps its other keys, such as counters and tryTimes. The reply carries
     * result "0" and this monitor's autoReport setting.
     */
    public SmsEngineRegisterResp onRegister(SmsEngineRegisterMessage msg) {
        SmsEngineRegisterResp resp = new SmsEngineRegisterResp();
        String engineName = msg.getName();
        Map register = (Map) registerClients.get(engineName);
        if (register != null) {
            register.put("ip", msg.getIp());
            register.put("port", msg.getPort());
            register.put("channelId", msg.getChannelId());
            register.put("name", msg.getName());
            register.put("status", "0");
            register.put("registerTime", new Date());
        } else {
            register = new HashMap();
            register.put("ip", msg.getIp());
            register.put("port", msg.getPort());
            register.put("channelId", msg.getChannelId());
            register.put("name", msg.getName());
            register.put("status", "0");
            register.put("registerTime", new Date());
            registerClients.put(engineName, register);
        }
        resp.setResult("0");
        resp.setAutoReport(autoReport);
        if (Debug.infoOn()) {
            Debug.logInfo(" SmsEngineEngine register response is " + resp, module);
        }
        return resp;
    }

    /**
     * A known engine is kept in registerClients but marked "3", so queryAllStatus stops querying
     * it. An unknown name gets a response whose result is never set.
     */
    public SmsEngineUnregisterResp onUnregister(SmsEngineUnregisterMessage msg) {
        SmsEngineUnregisterResp resp = new SmsEngineUnregisterResp();
        String engineName = msg.getName();
        Map register = (Map) registerClients.get(engineName);
        if (register != null) {
            resp.setResult("0");
            if (Debug.infoOn()) {
                Debug.logInfo(" SmsEngineEngine register response is " + resp, module);
            }
            register.put("status", "3");
        }
        return resp;
    }

    /**
     * Runs a monitor on the loopback address with automatic reporting off; beginListen runs before
     * the thread starts, so run finds status ON at once.
     */
    public static void main(String[] args) throws IOException {
        Map m = new HashMap();
        m.put("ip", "127.0.0.1");
        m.put("port", "9001");
        m.put("local-host", "127.0.0.1");
        m.put("autoReport", "false");
        m.put("autoGetReport", "false");
        m.put("checkInterval", "60");
        // Read as seconds, but unused here because autoGetReport is "false".
        m.put("getReportInterval", "10000");
        SmsEngineMonitor monitor = new SmsEngineMonitor(m);
        monitor.beginListen();
        Thread t = new Thread(monitor);
        t.start();

        try {
            // The main thread returns after two 20 s sleeps, while the monitor and check threads
            // it started keep running.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

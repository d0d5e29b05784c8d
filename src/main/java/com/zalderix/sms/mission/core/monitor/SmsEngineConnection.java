/*
 * Wraps one socket that carries SmsEngineMessage objects through SmsEngineReader and
 * SmsEngineWriter. The socket is either opened outward in the constructor (asClient true) or
 * adopted from an accepted socket through attach. Outgoing requests use send, a synchronized write
 * followed by a blocking read of the reply. Adopted sockets instead run a receive thread that
 * reads messages and passes each to the registered listeners through fireEvent. lastActiveTime is
 * refreshed on every receive and every send that reads without error, and the client's check
 * thread uses it to drop idle connections.
 */
package com.zalderix.sms.mission.core.monitor;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;
import com.zalderix.sms.mission.core.monitor.util.SmsEngineReader;
import com.zalderix.sms.mission.core.monitor.util.SmsEngineWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsEngineConnection {

	protected String ip;
	protected int port;
	private String error;
	protected SmsEngineReader in;
	protected SmsEngineWriter out;
	private Socket socket;

	/**
	 * Only consulted by the receive thread while an error is recorded.
	 */
	protected int reconnectInterval = 1000 * 30;
	/**
	 * Starts at construction time, so a fresh connection is not treated as idle.
	 */
	protected Date lastActiveTime = new Date();

	/**
	 * Applied only to sockets opened by the constructor; accepted sockets keep the timeout their
	 * acceptor set.
	 */
	private int readTimeout = 1000 * 5;

	private WatchThread receiveThread;

	/**
	 * Set to ip:port; used as the lookup key in SmsEngineClient.getConn and in the receive
	 * thread's name.
	 */
	String name;
	Map serconns;
	Map args;
	SmsEngineMonitor monitor;
	SmsEngineClient client;

	private List listeners;



	/**
	 * With asClient false nothing happens, and the fields stay null until attach. With true, args
	 * must hold a String "ip" and an Integer "port". A connect failure stores the message in error
	 * and rethrows.
	 */
	public SmsEngineConnection(Map args, Map serconns, boolean asClient) throws IOException {
		if(asClient){
			this.ip = (String)args.get("ip");
			this.port = (Integer)args.get("port");
			this.name = this.ip + ":" + this.port;

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
			try {
			    this.socket = new Socket(this.ip, this.port);
				this.socket.setSoTimeout(readTimeout);
			    this.out = getWriter(socket.getOutputStream());
				this.in = getReader(socket.getInputStream());

			    this.setError(null);
			} catch (IOException ex) {
				ex.printStackTrace();
			    this.error = ex.getMessage();
			    throw ex;
			}

		}
	}


	private SmsEngineReader getReader(InputStream ins) {
		return new SmsEngineReader(ins);
	}

	private SmsEngineWriter getWriter(OutputStream outs) {
		return new SmsEngineWriter(outs);
	}


	public void addEventListener(SmsEngineEventAdapter l) {
		if (this.listeners == null) {
			this.listeners = new ArrayList();
		}
		this.listeners.add(l);
	}


	/**
	 * If either stream cannot be obtained, the failure is printed and that field stays null; init
	 * still starts the receive thread.
	 */
	public synchronized void attach(Map args, Socket socket) {
		this.ip = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
		this.name = this.ip + ":" + this.port;

		this.socket = socket;
		try {
			this.in = new SmsEngineReader(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.out = new SmsEngineWriter(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		init(args, socket);
	}



	protected void init(Map args, Socket socket) {

		class ReceiveThread extends WatchThread {
			@Override
			public void  task() {
				try {
					// A null read result means the peer closed the stream, so the connection
					// closes itself.
					if (error == null) {		//error 不等于null表示error
						SmsEngineMessage m = in.read();
						if(m != null) onReceive(m);
						else close();		//对方已关闭连接
					} else {
						if(error != "NOT_INIT") {
							try {
								Thread.sleep(reconnectInterval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException ex) {

					ex.printStackTrace();
					setError(ex.getMessage());
					// Standard socket read timeouts carry this message; they clear the error and
					// close through onReadTimeOut, while other I/O errors leave error set, so
					// later passes only sleep.
					if(RECEIVE_TIMEOUT.equals(error)) {
						setError(null);
						onReadTimeOut();
					}
				} catch (Exception e) {
					e.printStackTrace();
					setError(e.getMessage());
					close();
				}
			}

			public ReceiveThread() {
				super(name + "-listener-receive");
			}
		}
		this.receiveThread = new ReceiveThread();
		this.receiveThread.start();
	}

	/**
	 * 记录活动时间，并把收到的消息交给已注册的监听器处理
	 */
	public void onReceive(SmsEngineMessage message) {
		this.lastActiveTime = new Date();
		this.fireEvent(new SmsEngineEvent(null, this, message));
	}

	/**
	 * Synchronized so one request and its reply are not interleaved with another send on this
	 * connection. A write failure is only printed and the read still runs, so the method returns
	 * null only when the read throws or reads nothing.
	 */
	public synchronized SmsEngineMessage send(SmsEngineMessage message) {
		SmsEngineMessage resp = null;
		try {
			this.out.write(message);

		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			resp = this.in.read();
			this.lastActiveTime = new Date();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Listeners run in order on the calling thread, which for received messages is the receive
	 * thread.
	 */
	protected void fireEvent(SmsEngineEvent e) {
		if (this.listeners == null) {
			return;
		}
		for (Iterator i = this.listeners.iterator(); i.hasNext();) {
			((SmsEngineEventAdapter) i.next()).handle(e);
		}
	}

	protected void onReadTimeOut() {
		this.close();
	}

	/**
	 * Called from the receive thread itself (peer closed, timeout, error) or from
	 * SmsEngineClient's check thread. It does not remove the connection from any list, which is
	 * the caller's job.
	 */
	public void close() {
		if(this.receiveThread != null) {
			this.receiveThread.kill();
		}
		if(this.socket != null) {
    		try {
				this.socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Clearing these back-references drops this connection's links to its owner after closing.
		client = null;
		monitor = null;
		args = null;
	}


	protected void setError(String desc) {
		this.error = desc;
	}



	/**
	 * Compared with exception messages to tell a socket read timeout apart from other I/O errors.
	 */
	protected static String RECEIVE_TIMEOUT = "Read timed out";

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SmsConnection ip = " + this.ip + ", port = " + this.port + ", lastActiveTime = " + this.lastActiveTime.toLocaleString());
		sb.append(" \n socket : " + this.socket);
		return sb.toString();
	}

	public static void main(String[] args) {
	}

}

package com.zalderix.sms.mission.core.monitor.test;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterMessage;
import com.zalderix.sms.mission.core.monitor.util.SmsEngineReader;
import com.zalderix.sms.mission.core.monitor.util.SmsEngineWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SmsEngineReportTest extends Thread
{
	
	static String localhost = "127.0.0.1";
	
	static int localport = 9002;

	public static void main(String[] args) 
	{
		InetAddress localAddr = null;
		try 
		{
			localAddr = InetAddress.getByName(localhost);
		} 
		catch (UnknownHostException e1) 
		{
			e1.printStackTrace();
		}
		Socket socket = null;
		// Local port 0: the system picks a free one.
		int anyLocalPort = 0;
		try 
		{
			socket = new Socket("127.0.0.1", 9001, localAddr, anyLocalPort);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			
			try 
			{
				socket.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		}
				
		try 
		{
			// Reads on this socket give up after 500 ms with an IOException; the 5-second sleep
			// below gives the reply time to arrive first.
			socket.setSoTimeout(500);
		} 
		catch (SocketException e1) 
		{
			e1.printStackTrace();
		}
			
		SmsEngineRegisterMessage msg = new SmsEngineRegisterMessage();
		msg.setIp(localhost);
		// Port 9002 is where run() later listens, so the advertised address matches the listener.
		msg.setPort(localport);
		msg.setName("5");
		msg.setChannelId("4,7,8");

		System.out.println(" $$ msg = " + msg);
		
		//发送消息
		try 
		{
			OutputStream out = socket.getOutputStream();
			out.write(msg.toXML().getBytes());
			// A newline follows the XML to end the message.
			out.write("\n".getBytes());
			out.flush();
		} catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		
		try
		{
			Thread.sleep(5000);
		} 
		catch (InterruptedException e1)
		{
			e1. printStackTrace();
		}
		
		try
		{
			InputStream in = socket.getInputStream();
			SmsEngineReader reader = new SmsEngineReader(in);
			SmsEngineMessage m = reader.read();
			System.out.println(m);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	    try 
	    {
			Thread.sleep(2000);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	    
		try 
		{
			socket.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// The listener starts only after the client socket is closed.
		SmsEngineReportTest t = new SmsEngineReportTest();
		t.start();
	}

	public void run()
	{
		ServerSocket serversocket = null;
		try 
		{
			serversocket = new ServerSocket();
			InetSocketAddress address = new InetSocketAddress(localhost, localport);
			serversocket.bind(address);
		}
		catch(IOException e) 
		{
			e.printStackTrace();
			// If binding fails, e.g. because the port is in use, the thread ends without serving.
			return;
		}
		
		while(true)
		{
			System.out.println(" test =========================== ");
			try 
			{
				Socket incoming = serversocket.accept();
				// Each accepted connection may wait up to 30 s for its request.
				incoming.setSoTimeout(30000);
				SmsEngineReader reader = new SmsEngineReader(incoming.getInputStream());
				SmsEngineWriter writer = new SmsEngineWriter(incoming.getOutputStream());
				
				SmsEngineMessage req = reader.read();
				
				System.out.println(" 对客户段的请求 = " + req);
				
				SmsEngineQReportResp resp = new SmsEngineQReportResp();
				resp.setStatus("good");
				
				System.out.println("  客户段的状态 = " + resp.getStatus());
				writer.write(resp);
				
				try
				{
					// Connections are served one at a time, so this 10-second hold delays the next
					// accept.
					Thread.sleep(10000);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				incoming.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
 	
		}
	}
}

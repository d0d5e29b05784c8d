/*
 * Holds an engine's register details and writes them either as one <sms> XML document or as a
 * one-line summary; fields are appended as they stand, without escaping, so an unset string field
 * appears as the text "null".
 */
package com.zalderix.sms.mission.core.monitor.message;

/**
 * An engine's register request: its name, the ip and port it listens on, and its channels.
 */
public class SmsEngineRegisterMessage extends SmsEngineMessage
{
	protected static String command = "register";
	
	private String name;
	
	private String ip;
	
	private int port;
	
	/**
	 * Written as one string; the reader test sends "4,7,8", so several channels travel
	 * comma-separated in one tag.
	 */
	private String channelId;
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<name>").append(this.name).append("</name>\n");
		sb.append("\t<ip>").append(this.ip).append("</ip>\n");
		// The int port is written in decimal, and an unset port shows as 0.
		sb.append("\t<port>").append(this.port).append("</port>\n");
		sb.append("\t<channelId>").append(this.channelId).append("</channelId>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : name = ").append(name);
		sb.append(", ip = ").append(ip);
		sb.append(", port = ").append(port);
		sb.append(", channelId = ").append(channelId);
		return sb.toString();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}
}

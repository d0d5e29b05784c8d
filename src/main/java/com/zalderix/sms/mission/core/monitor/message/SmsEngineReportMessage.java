/*
 * Report message carrying an engine's identity (name, engine name, ip, port, channel id) together
 * with its status and message counters. Callers fill it through setters, and toXML renders every
 * field as one XML document under an <sms> root. toString shows only the command and the status.
 */
package com.zalderix.sms.mission.core.monitor.message;

public class SmsEngineReportMessage extends SmsEngineMessage
{	
	public static void main(String[] args)
	{
		
	}
	
	/**
	 * Static, so one command value is shared by every report message; there is no setter, so it
	 * stays "report" unless code in this package or a subclass assigns it.
	 */
	protected static String command = "report";
	
	private String status;
	
	private String name;
	
	private String engineName;
	
	private int mtQuantity;
	
	private int mtFailedQuantity;
	
	private int mtSuccessQuantity;

	private int moQuantity;
	
	private double sendRatio;

	private String ip;
	
	/**
	 * Defaults to 0 until setPort is called, and that 0 is written to the XML as it is.
	 */
	private int port;
	
	private String channelId;
	
	/**
	 * Identity fields (status, name, ip, port, channelId, engineName) come before the counters; an
	 * unset String prints as null and an unset number as 0.
	 */
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<status>").append(this.status).append("</status>\n");
		sb.append("\t<name>").append(this.name).append("</name>\n");
		sb.append("\t<ip>").append(this.ip).append("</ip>\n");
		sb.append("\t<port>").append(this.port).append("</port>\n");
		sb.append("\t<channelId>").append(this.channelId).append("</channelId>\n");
		sb.append("\t<engineName>").append(this.engineName).append("</engineName>\n");
	
		sb.append("\t<mtQuantity>").append(this.mtQuantity).append("</mtQuantity>\n");
		sb.append("\t<moQuantity>").append(this.moQuantity).append("</moQuantity>\n");
		sb.append("\t<mtFailedQuantity>").append(this.mtFailedQuantity).append("</mtFailedQuantity>\n");
		sb.append("\t<mtSuccessQuantity>").append(this.mtSuccessQuantity).append("</mtSuccessQuantity>\n");
		sb.append("\t<sendRatio>").append(this.sendRatio).append("</sendRatio>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	/**
	 * Only the command and the status go into this form, e.g. "report : status = null" before
	 * setStatus is called.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : status = ").append(status);
		return sb.toString();
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getEngineName()
	{
		return engineName;
	}

	public void setEngineName(String engineName)
	{
		this.engineName = engineName;
	}

	public int getMoQuantity()
	{
		return moQuantity;
	}

	public void setMoQuantity(int moQuantity)
	{
		this.moQuantity = moQuantity;
	}

	public int getMtQuantity()
	{
		return mtQuantity;
	}

	public void setMtQuantity(int mtQuantity)
	{
		this.mtQuantity = mtQuantity;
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

	public int getMtFailedQuantity()
	{
		return mtFailedQuantity;
	}

	public void setMtFailedQuantity(int mtFailedQuantity)
	{
		this.mtFailedQuantity = mtFailedQuantity;
	}

	public int getMtSuccessQuantity()
	{
		return mtSuccessQuantity;
	}

	public void setMtSuccessQuantity(int mtSuccessQuantity)
	{
		this.mtSuccessQuantity = mtSuccessQuantity;
	}

	public double getSendRatio()
	{
		return sendRatio;
	}

	/**
	 * Stored as given with no range check, so any double reaches the XML.
	 */
	public void setSendRatio(double sendRatio)
	{
		this.sendRatio = sendRatio;
	}
	
}

/*
 * Response to a report request: the setters fill the status, channel and counter fields, and toXML
 * turns them into an XML document under an <sms> root with the command name first. toString gives
 * the same fields on one line for logging.
 */
package com.zalderix.sms.mission.core.monitor.message;

public class SmsEngineQReportResp extends SmsEngineReportResp
{
	
	public static void main(String[] arg)
	{
		
	}

	/**
	 * Static, so this value is shared by every instance, and setCommand changes the command
	 * written by all of them.
	 */
	protected static String command = "report_req_resp";
	
	private String status;
	
	private int mtQuantity;

	private int mtFailedQuantity;

	private int mtSuccessQuantity;

	private int moQuantity;

	private double sendRatio;
	
	private String channelId;
	
	/**
	 * Elements come out in a fixed order and fields are appended as they are: an unset String
	 * field prints as the text null, an unset number as 0, and sendRatio in Double.toString form,
	 * e.g. 10.998.
	 */
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<status>").append(this.status).append("</status>\n");
		sb.append("\t<channelId>").append(this.channelId).append("</channelId>\n");
		sb.append("\t<mtQuantity>").append(this.mtQuantity).append("</mtQuantity>\n");
		sb.append("\t<moQuantity>").append(this.moQuantity).append("</moQuantity>\n");
		sb.append("\t<mtFailedQuantity>").append(this.mtFailedQuantity).append("</mtFailedQuantity>\n");
		sb.append("\t<mtSuccessQuantity>").append(this.mtSuccessQuantity).append("</mtSuccessQuantity>\n");
		sb.append("\t<sendRatio>").append(this.sendRatio).append("</sendRatio>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	/**
	 * Single-line form with the fields in the same order as toXML.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : status = ").append(status);
		sb.append(", channelId = ").append(channelId);
		sb.append(", mtQuantity = ").append(mtQuantity);
		sb.append(", moQuantity = ").append(moQuantity);
		sb.append(", mtFailedQuantity = ").append(mtFailedQuantity);
		sb.append(", mtSuccessQuantity = ").append(mtSuccessQuantity);
		sb.append(", sendRatio = ").append(sendRatio);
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

	public static String getCommand() 
	{
		return command;
	}

	/**
	 * Replaces the shared command for every response, including ones already built, since toXML
	 * reads it at render time.
	 */
	public static void setCommand(String command) 
	{
		SmsEngineQReportResp.command = command;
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

	public void setSendRatio(double sendRatio)
	{
		this.sendRatio = sendRatio;
	}

}

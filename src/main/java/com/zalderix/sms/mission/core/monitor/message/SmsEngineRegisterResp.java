/*
 * Carries the monitor's reply to a register and writes it as one <sms> XML document or a one-line
 * summary; both fields are strings, so values such as "0" and "false" are written exactly as set.
 */
package com.zalderix.sms.mission.core.monitor.message;

/**
 * The monitor's answer to a register: the result ("0" when registered) and whether the engine
 * should report by itself.
 */
public class SmsEngineRegisterResp extends SmsEngineMessage
{
	protected static String command = "register_resp";
	
	private String result;
	
	/**
	 * Kept as a string, not a boolean; the monitor test expects "false" here when the monitor runs
	 * with autoReport "false".
	 */
	private String autoReport;
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<result>").append(this.result).append("</result>\n");
		sb.append("\t<autoReport>").append(this.autoReport).append("</autoReport>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : result = ").append(result);
		sb.append(", autoReport = ").append(autoReport);
		return sb.toString();
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public String getAutoReport()
	{
		return autoReport;
	}

	public void setAutoReport(String autoReport)
	{
		this.autoReport = autoReport;
	}
}

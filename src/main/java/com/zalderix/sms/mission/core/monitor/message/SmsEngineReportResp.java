/*
 * Carries the monitor's answer to an engine report as one <sms> XML document or a one-line
 * summary; the monitor test expects status "success" after a report.
 */
package com.zalderix.sms.mission.core.monitor.message;

/**
 * The monitor's answer to an engine's report.
 */
public class SmsEngineReportResp extends SmsEngineMessage
{
	protected static String command = "report_resp";
	
	private String status;
	
	private String autoReport;
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<status>").append(this.status).append("</status>\n");
		sb.append("\t<autoReport>").append(this.autoReport).append("</autoReport>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : status = ").append(status);
		sb.append(", autoReport = ").append(autoReport);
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

	/**
	 * autoReport has a setter but no getter, so it can be read back only through toXML or
	 * toString.
	 */
	public void setAutoReport(String autoReport)
	{
		this.autoReport = autoReport;
	}
}

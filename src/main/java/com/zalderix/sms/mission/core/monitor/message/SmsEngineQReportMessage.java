package com.zalderix.sms.mission.core.monitor.message;

/**
 * The monitor's request for an engine's status; the command alone is the request.
 */
public class SmsEngineQReportMessage extends SmsEngineMessage
{
	protected static String command = "report_req";
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		// The command alone picks the class when this text is parsed back, so nothing else is
		// written.
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		return command;
	}
}

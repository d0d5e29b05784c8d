package com.zalderix.sms.mission.core.monitor.message;

/**
 * Tells an engine client to unregister, stop listening and end; it carries no fields.
 */
public class SmsEngineShutdownClientMessage extends SmsEngineMessage
{
	protected static String command = "shutdown_client";
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		// Every instance writes the same text, since the command is static and nothing else is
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

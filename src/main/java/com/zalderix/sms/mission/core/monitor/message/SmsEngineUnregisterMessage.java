/*
 * Carries the name an engine unregisters with, written after the command tag in one <sms>
 * document; an unset name is written as the text "null".
 */
package com.zalderix.sms.mission.core.monitor.message;

/**
 * An engine's request to be taken off the monitor, by the name it registered with.
 */
public class SmsEngineUnregisterMessage extends SmsEngineMessage
{
	protected static String command = "unregister";
	
	/**
	 * Looked up by the monitor among registered names; an unknown one gets an answer with no
	 * result.
	 */
	private String name;
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<name>").append(this.name).append("</name>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : name = ").append(name);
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
}

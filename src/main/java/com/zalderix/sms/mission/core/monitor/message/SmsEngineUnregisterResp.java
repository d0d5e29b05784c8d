/*
 * Carries the monitor's unregister result and writes it as one <sms> document or a one-line
 * summary.
 */
package com.zalderix.sms.mission.core.monitor.message;

/**
 * The monitor's answer to an unregister: "0" when the name was registered, else no result.
 */
public class SmsEngineUnregisterResp extends SmsEngineMessage
{
	protected static String command = "unregister_resp";
	
	/**
	 * Stays null for a name that was never registered; toXML then writes the text "null", while
	 * getResult returns null.
	 */
	private String result;
	
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<sms>\n");
		sb.append("\t<command>").append(command).append("</command>\n");
		sb.append("\t<result>").append(this.result).append("</result>\n");
		sb.append("</sms>");
		return sb.toString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append(" : result = ").append(result);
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
}

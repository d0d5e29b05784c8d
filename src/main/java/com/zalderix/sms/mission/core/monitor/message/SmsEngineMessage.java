/*
 * Base for monitor messages; each subclass renders itself as XML text.
 */
package com.zalderix.sms.mission.core.monitor.message;

public abstract class SmsEngineMessage
{
	public abstract String toXML();
}

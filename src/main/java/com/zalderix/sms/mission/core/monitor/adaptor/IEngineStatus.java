/*
 * Contract for polling an engine for a status code, message counters, a send ratio and a channel
 * id.
 */
package com.zalderix.sms.mission.core.monitor.adaptor;

public interface IEngineStatus
{

	public abstract String getStatus();
	
	public abstract int getMtQuantity();
	
	public abstract int getMtFailedQuantity();
	
	public abstract int getMtSuccessQuantity();
	
	public abstract double getSendRatio();
	
	public abstract int getMoQuantity();

	public abstract String getChannelId();

}

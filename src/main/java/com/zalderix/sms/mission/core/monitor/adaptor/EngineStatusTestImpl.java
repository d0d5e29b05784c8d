/*
 * Simulated engine status: each counter getter adds a fixed step to its own field and returns the
 * new total, so repeated polls show rising figures without a real engine.
 */
package com.zalderix.sms.mission.core.monitor.adaptor;

public class EngineStatusTestImpl implements IEngineStatus
{
	
	private String status = "0";
	
	private String [] enumStatus = {"0", "1", "2", "3", "999"};
	
	private int moQuantity = 0;
	
	private int mtQuantity = 0;
	
	private int mtfQuantity = 0;
	
	private int mtsQuantity = 0;
	
	private double sendRatio = 0.0;

	
	public EngineStatusTestImpl()
	{
		
	}
	
	@Override
	public String getChannelId()
	{
		return "4";
	}

	@Override
	public String getStatus() 
	{
		// The status index is the clock in milliseconds modulo 5, so a time of 1004 ms gives index
		// 4, "999".
		int index = (int) (System.currentTimeMillis() % enumStatus.length);
		return enumStatus[index];
	}
	
	@Override
	public int getMoQuantity() 
	{
		moQuantity ++;
		return moQuantity;
	}

	@Override
	public int getMtQuantity() 
	{
		mtQuantity += 100;
		return mtQuantity;
	}

	@Override
	public int getMtFailedQuantity() 
	{
		mtfQuantity += 10;
		return mtfQuantity;
	}

	@Override
	public int getMtSuccessQuantity() 
	{
		mtsQuantity += 99;
		return mtsQuantity;
	}

	@Override
	public double getSendRatio() 
	{
		sendRatio += 10.998;
		// Keeps the ratio below 100: the tenth call reaches 109.98 and returns about 9.98.
		sendRatio %= 100;
		return sendRatio;
	}

	public static void main(String[] args) 
	{
		EngineStatusTestImpl impl = new EngineStatusTestImpl();
	}
	
}

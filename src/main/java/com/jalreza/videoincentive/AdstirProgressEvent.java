/*
 * Pairs an AdstirMediaEvent with the second it belongs to and an executed flag that a caller sets
 * to mark it as handled. Unlike the event classes, it is not Serializable.
 */
package com.jalreza.videoincentive;

/**
 * Contain the progress event that will be fired.
 *
 */
public class AdstirProgressEvent
{
	/**
	 * Stays 0 until setSecond() is called.
	 */
	private int second;
	private AdstirMediaEvent event;
	/**
	 * Starts false.
	 */
	private boolean executed;
	
	public AdstirProgressEvent() {
		executed = false;
	}

	public int getSecond()
	{
		return second;
	}

	public void setSecond(final int second)
	{
		this.second = second;
	}

	public AdstirMediaEvent getEvent()
	{
		return event;
	}

	public void setEvent(final AdstirMediaEvent event)
	{
		this.event = event;
	}

	public boolean isExecuted() {
		return executed;
	}

	public void setExecuted(final boolean executed) {
		this.executed = executed;
	}
	


}

/*
 * Collects media events and keeps a separate belongs list of their names, which has() checks.
 * belongs is filled only by updateBelongs(), which AdstirIncentivizedVideoAd.show() calls before
 * launching. Before that call, has() answers false for every name.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;
import java.util.Iterator;

public class AdstirMediaEventList extends ArrayList<AdstirMediaEvent>
{
	private static final long serialVersionUID = -200933110258687509L;
	private ArrayList<MediaTrackEvent> belongs;

	public AdstirMediaEventList()	{
		belongs  = new ArrayList<MediaTrackEvent>();
	}

	/**
	 * Appends every current name without clearing, so repeated calls add duplicates but leave
	 * has() results unchanged.
	 */
	public void updateBelongs()
	{
		final Iterator<AdstirMediaEvent> ite = this.iterator();
		while (ite.hasNext())
		{
			final AdstirMediaEvent e = ite.next();
			belongs.add(e.getName());
		}
	}

	public boolean has(MediaTrackEvent name)
	{
		if(belongs == null)
		{
			return false;
		}
		return belongs.contains(name);
	}

	public ArrayList<AdstirMediaEvent> get(MediaTrackEvent event)
	{
		final ArrayList<AdstirMediaEvent> results = new ArrayList<AdstirMediaEvent>();

		final Iterator<AdstirMediaEvent> ite = this.iterator();
		while (ite.hasNext()){
			final AdstirMediaEvent e = ite.next();
			// Matches by reference equality and keeps list order among the matches.
			if(e.getName() == event)
			{
				results.add(e);
			}
		}

		return results;
	}

	/**
	 * Throws IndexOutOfBoundsException when no event has this name, because get() then returns an
	 * empty list.
	 */
	public AdstirMediaEvent getOne(MediaTrackEvent status)
	{
		return get(status).get(0);
	}

	public boolean put(AdstirMediaEvent e)
	{
		return this.add(e);
	}
	
}

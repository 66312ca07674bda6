/*
 * Collects card events and keeps a separate belongs list of their names, which has() checks.
 * belongs is filled only by updateBelongs(), which AdstirIncentivizedVideoAd.show() calls before
 * launching the ad. Until then has() returns false for every name.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;
import java.util.Iterator;

public class AdstirCardEventList extends ArrayList<AdstirCardEvent>
{
	private static final long serialVersionUID = -1206479729431062344L;

	private ArrayList<CardTrackEvent> belongs;

	public AdstirCardEventList()	{
		belongs  = new ArrayList<CardTrackEvent>();
	}

	/**
	 * Appends each current name without clearing first, so repeated calls add duplicates; has()
	 * results stay the same. Events added after the call are not reflected.
	 */
	public void updateBelongs()
	{
		final Iterator<AdstirCardEvent> ite = this.iterator();
		while (ite.hasNext())
		{
			final AdstirCardEvent e = ite.next();
			belongs.add(e.getName());
		}
	}

	public boolean has(CardTrackEvent name)
	{
		if(belongs == null)
		{
			return false;
		}
		return belongs.contains(name);
	}

	public ArrayList<AdstirCardEvent> get(CardTrackEvent event)
	{
		final ArrayList<AdstirCardEvent> results = new ArrayList<AdstirCardEvent>();

		final Iterator<AdstirCardEvent> ite = this.iterator();
		while (ite.hasNext()){
			final AdstirCardEvent e = ite.next();
			// Matches by reference equality, and every event with that name is collected in list
			// order.
			if(e.getName() == event)
			{
				results.add(e);
			}
		}

		return results;
	}

	/**
	 * get() returns an empty list when no event has this name, so this throws
	 * IndexOutOfBoundsException; check has() first.
	 */
	public AdstirCardEvent getOne(CardTrackEvent status)
	{
		return get(status).get(0);
	}

	public boolean put(AdstirCardEvent e)
	{
		return this.add(e);
	}
}

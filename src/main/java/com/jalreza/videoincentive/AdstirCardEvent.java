/*
 * Holds one card tracking event: a CardTrackEvent name and the URLs added for it in order. It is
 * Serializable so it can travel inside an AdstirVideo put into an intent extra.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

public class AdstirCardEvent implements Serializable
{
	private static final long serialVersionUID = 337278232691404540L;
	private CardTrackEvent name;
	private ArrayList<String> urls;

	/**
	 * The URL list starts empty and is never replaced, so addUrl() always has a list to append to.
	 */
	public AdstirCardEvent()
	{
		urls = new ArrayList<String>();
	}

	public CardTrackEvent getName()
	{
		return name;
	}

	public void setName(final CardTrackEvent name)
	{
		this.name = name;
	}

	public ArrayList<String> getUrls()
	{
		return urls;
	}

	public void addUrl(final String url)
	{
		urls.add(url);
	}
}

/*
 * Holds one media tracking event: a MediaTrackEvent name, the URLs added for it and a params map
 * of any keys and values. It is Serializable as part of AdstirVideo.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AdstirMediaEvent implements Serializable
{
	private static final long serialVersionUID = 3150473680362781929L;
	private MediaTrackEvent name;
	private ArrayList<String> urls;
	/**
	 * getParams() returns this map itself, so changes by callers edit the event. setParams()
	 * replaces it, and can leave it null.
	 */
	private HashMap<Object,Object> params;

	public AdstirMediaEvent()
	{
		urls = new ArrayList<String>();
		params = new HashMap<Object,Object>();
		
	}
	
	public MediaTrackEvent getName()
	{
		return name;
	}

	public void setName(final MediaTrackEvent name)
	{
		this.name = name;
	}

	public HashMap<Object,Object> getParams() {
		return params;
	}

	public void setParams(final HashMap<Object,Object> params)
	{
		this.params = params;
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

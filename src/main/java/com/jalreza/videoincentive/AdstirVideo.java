/*
 * Carries one video ad to AdstirFullscreenActivity as a Serializable intent extra under
 * ADSTIR_VIDEO. It holds the remote media URL, the local mediaFile set after caching, companion
 * URL or HTML, the media and card event lists, and impression and error URL lists. The two event
 * lists stay null until set, while the URL lists start empty.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

public class AdstirVideo implements Serializable
{
	private static final long serialVersionUID = 3245888896358180821L;
	public static final String ADSTIR_VIDEO = "ADSTIR_VIDEO";
	public static final String ADSTIR_MP_ACTION = "ADSTIR_MEDIA_PLAYER_ACTION";
	public static final String ADSTIR_MP_MESSAGE = "ADSTIR_MEDIA_PLAYER_MESSAGE";
	/**
	 * Stays null until AdstirIncentivizedVideoAd.cacheCompleted() stores the cached source.
	 */
	private String mediaFile;
	/**
	 * This URL is what AdstirVideoCache downloads, and the one whose cached file is deleted when
	 * caching fails.
	 */
	private String mediaUrl;
	private String companionUrl;
	private String companionHTML;
	private AdstirMediaEventList mediaEvents;
	private AdstirCardEventList cardEvents;
	private ArrayList<String> implessionUrls;
	private ArrayList<String> errorUrls;

	public AdstirVideo()
	{
		implessionUrls  = new ArrayList<String>();
		errorUrls  = new ArrayList<String>();
	}

	public String getMediaFile()
	{
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public String getCompanionUrl()
	{
		return companionUrl;
	}

	public void setCompanionUrl(final String companionUrl)
	{
		this.companionUrl = companionUrl;
	}

	public String getMediaUrl()
	{
		return mediaUrl;
	}

	public void setMediaUrl(final String mediaUrl)
	{
		this.mediaUrl = mediaUrl;
	}

	public AdstirMediaEventList getMediaEvents()
	{
		return mediaEvents;
	}

	public void setMediaEvents(final AdstirMediaEventList mediaEvents)
	{
		this.mediaEvents = mediaEvents;
	}

	/**
	 * Returns the live list, so additions through it or addImplessionUrl() both change this video.
	 */
	public ArrayList<String> getImplessionUrls()
	{
		return implessionUrls;
	}

	public void addImplessionUrl(final String implessionUrl)
	{
		this.implessionUrls.add(implessionUrl);
	}

	public ArrayList<String> getErrorUrls()
	{
		return errorUrls;
	}

	/**
	 * Each call appends another URL rather than replacing earlier ones.
	 */
	public void setErrorUrl(final String errorUrl)
	{
		this.errorUrls.add(errorUrl);
	}

	public AdstirCardEventList getCardEvents()
	{
		return cardEvents;
	}

	public void setCardEvents(final AdstirCardEventList cardEvents)
	{
		this.cardEvents = cardEvents;
	}

	public String getCompanionHTML()
	{
		return companionHTML;
	}

	public void setCompanionHTML(final String companionHTML)
	{
		this.companionHTML = companionHTML;
	}

	/**
	 * Return does this video companion file url exist.
	 * @return Whether this video does have companion file url.
	 */
	public boolean isCompanionUrl() {
		return companionUrl != null;
	}
	
	public boolean hasCompanion()
	{
		// True when either companion form is present; both may be set at once.
		return companionUrl != null || companionHTML != null;
	}
}

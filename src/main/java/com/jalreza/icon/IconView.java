/*
 * Builds the request URL for one icon ad slot and turns the JSON reply into either a mediation
 * adapter or HTML for the base class. Settings come from XML attributes or the constructor and are
 * stored as strings ready for the query. When adtype is "med", an adapter from AdapterFactory
 * replaces the current one, is fetched, and has its view added to layout. If that adapter fails
 * while still current, reload records its id so the next getUrl lists it in exclude_network.
 */
package com.jalreza.icon;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.icon.mediationadapter.AdapterBase;
import com.jalreza.icon.mediationadapter.AdapterFactory;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IconView extends BaseAdView {
	/**
	 * spot and slot are stored as decimal strings so getUrl appends them as they are; origin is
	 * the app's package name.
	 */
	private String media;
	private String spot;
	private String slot;
	private String origin;
	/**
	 * Stays null unless the context is an Activity; both the SIM lookup and adapter fetch use it.
	 */
	private Activity mactivity;
	
	private AdapterBase adapter;
	/**
	 * Read and written only under the reloadId lock. True only between an adapter failure and the
	 * next getUrl, which sends every id in reloadId; ids pile up across back-to-back failures and
	 * are cleared by the next getUrl with no pending reload.
	 */
	private boolean reload = false;
	private ArrayList<Integer> reloadId = new ArrayList<Integer>();
	
	/**
	 * When 100, getUrl targets the test host.
	 */
	public static int test = 0;
	
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context, attrs);
	}
	
    public IconView(Context context, String mediaId, int spotNo, int slotNumber) {
        super(context);
        init(context, mediaId, spotNo, slotNumber);
    }
    
    /**
     * Reads media, spot and slot from attributes with no namespace; if any is missing, empty or
     * not an integer it logs and returns before the second init, leaving the request fields null.
     * A bad center or interval only logs.
     */
    private void init(Context context, AttributeSet attrs) {
		String mediaId = null;
		int spot = 0;
		int slot = 0;
		if (attrs != null) {
			mediaId = attrs.getAttributeValue(null, "media");
			String spotString = attrs.getAttributeValue(null, "spot");
			String slotString = attrs.getAttributeValue(null, "slot");
			if (mediaId == null || mediaId.length() == 0 || spotString == null || spotString.length() == 0 || slotString == null || slotString.length() == 0) {
				Log.e("IconView media param err");
				return;
			}
			try {
				spot = Integer.parseInt(spotString);
			} catch (Exception e) {
				Log.e("IconView spot param err");
				return;
			}
			try {
				slot = Integer.parseInt(slotString);
			} catch (Exception e) {
				Log.e("IconView slot param err");
				return;
			}
			String centerString = attrs.getAttributeValue(null, "center");
			if (centerString != null) {
				try {
					setCenter(Boolean.parseBoolean(centerString));
				} catch (Exception e) {
					Log.e("IconView center param err");
				}
			}
			String intervalString = attrs.getAttributeValue(null, "interval");
			if (intervalString != null) {
				try {
					setInterval(Long.parseLong(intervalString));
				} catch (Exception e) {
					Log.e("IconView interval param err");
				}
			}
		}
		init(context, mediaId, spot, slot);
	}
    
    private void init(Context context, String mediaId, int spotNo, int slotNumber) {
        if (context instanceof Activity) {
        	mactivity = (Activity)context;
        }
        Log.i("IconView init");
    	media = mediaId;
        spot = Integer.toString(spotNo);
        slot = Integer.toString(slotNumber);
        origin = context.getPackageName();
    }
    
    @Override
    protected void stop() {
    	super.stop();
    }
    @Override
    protected void start() {
    	super.start();
    }
    /**
     * Example: after adapters 3 then 7 fail, the loop builds ",3,7" and substring(1) gives "3,7".
     */
    @Override
    protected String getUrl(String gid) {
    	String exclude = null;
    	synchronized (reloadId) {
        	if (reload) {
        		exclude = "";
        		for (Integer i : reloadId) {
        			exclude += ",";
        			exclude += i.toString();
        		}
        		exclude = exclude.substring(1);
        	} else {
        		reloadId.clear();
        	}
        	reload = false;
		}
    	// Queues removal of the current adapter before the new request; the swap runs later on the
    	// view's message queue.
    	setAdapter(null);
    	
        StringBuilder url = new StringBuilder();
        if (test == 100) {
            url.append("https://test.ad-stir.com/sdk/adi2/");
        } else {
            url.append("https://dist.bpc.ad-stir.com/adi2/");
        }
    	url.append("?symbol=" + Http.encodeURIComponent(media));
        url.append("&space_no=" + spot);
        url.append("&slot=" + slot);
        url.append("&origin=" + Http.encodeURIComponent(origin));
        if (gid != null) {
            url.append("&id=google");
            url.append("&uid=" + Http.encodeURIComponent(gid));
        }
    	// Random value from 0 to 2147483645 on every request.
    	url.append("&t=" + new Random().nextInt(2147483646));
    	if (exclude != null) {
    		url.append("&exclude_network=").append(exclude);
    	}
    	if (location != null) {
            url.append("&lat=").append(location.getLatitude());
            url.append("&long=").append(location.getLongitude());
            url.append("&acc=").append(location.getAccuracy());
        }
        url.append("&model=" + Build.MODEL);
        url.append("&osv=" + Build.VERSION.RELEASE);
		// getSimOperator gives MCC then MNC digits: "44010" yields mcc=440 and mnc=10. Any
		// exception is logged; if only the MNC parse fails, mcc is already appended without mnc.
		try {
			TelephonyManager manager = (TelephonyManager) mactivity.getSystemService(Context.TELEPHONY_SERVICE);
	        String mccmnc = manager.getSimOperator(); // MCC MNCの取得
	        if (mccmnc != null) {
		        int mcc = Integer.parseInt(mccmnc.substring(0, 3)); // 最初の3文字からMCCを取得
		        url.append("&mcc=" + mcc);
		        int mnc = Integer.parseInt(mccmnc.substring(3, mccmnc.length())); // それ以降からMNCを取得
		        url.append("&mnc=" + mnc);
	        }
		} catch (Exception e) {
			Log.d(e);
		}
        url.append("&format=json");
        return url.toString();
    }
    
    /**
     * Runs from the current adapter's onFailed: records its id for exclusion, clears the adapter
     * and restarts through the base class's stop and start.
     */
    private synchronized void reload() {
    	synchronized (reloadId) {
	    	reloadId.add(adapter.getId());
	    	reload = true;
		}
    	setAdapter(null);
    	stop();
    	start();
    }
    
    /**
     * Posts the swap to the view's message queue; if it throws, a further post clears the adapter.
     */
    private synchronized void setAdapter(final AdapterBase adapter) {
        this.post(new Runnable() {
            public void run() {
            	try {
            		synchronizedSetAdapter(adapter);
            	} catch (Exception e) {
            		Log.e(e);
            		setAdapter(null);
            	}
            }
        });
    }
    
    /**
     * Tears down the old adapter first, removing its view and calling destoryImple, which drops
     * its listener; teardown errors are logged and do not stop the new adapter being installed.
     * The slot number is passed as the fetch count.
     */
    private synchronized void synchronizedSetAdapter(final AdapterBase adapter) {
		Log.d("synchronizedSetAdapter" + (adapter != null ? adapter.toString(): "null"));
    	try {
	    	AdapterBase tmp = this.adapter;
	    	this.adapter = null;
	    	if (tmp != null) {
	    		View view = tmp.getAdView();
	    		if (view != null) {
	    			layout.removeView(view);
	    		}
	    		tmp.destoryImple();
			}
		}
		catch (Exception e) {
			Log.e(e);
		}
    	if (adapter != null) {
    		this.adapter = adapter;
    		adapter.fetch(mactivity, Integer.parseInt(slot), new AdapterBase.AdapterListener() {
    			@Override
    			public void onReceived() {
    			}
    			@Override
    			public void onFailed() {
    				// Ignores failures from an adapter that has already been replaced.
    				if (IconView.this.adapter == adapter) {
    					reload();
    				}
    			}
    			@Override
    			public void onClicked() {
    			}
    		});
    		View view = adapter.getAdView();
    		if (view != null) {
    			FrameLayout.LayoutParams lp;
    			// Keeps the view's own size if it has params, else wraps content; gravity is top
    			// plus horizontal center when isCenter, otherwise top-left.
    			if (view.getLayoutParams() != null) {
    				lp = new FrameLayout.LayoutParams(view.getLayoutParams());
    				if (isCenter()) {
        				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    				} else {
    					lp.gravity = Gravity.LEFT | Gravity.TOP;
    				}
    			} else {
    				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    				if (isCenter()) {
        				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    				} else {
    					lp.gravity = Gravity.LEFT | Gravity.TOP;
    				}
    			}
    			Log.d(adapter.getAdView().toString());
    			layout.addView(adapter.getAdView(), lp);
    		}
    	}
    }
    
    /**
     * Returns null for a null or unparsable reply, an empty string when a mediation adapter was
     * built, otherwise the html field run through super.makeHTML.
     */
    @Override
    protected String makeHTML(String response) {
        if (response != null) {
        	JSONObject json;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				return null;
			}
			try {
				if (json.has("adtype")) {
			        String adtype = json.getString("adtype");
	        		if (adtype.equals("med")) {
		    			if (json.has("med")) {
		    				AdapterBase a = AdapterFactory.getAdapter(json.getJSONObject("med"));
		    				// Called directly, not through setAdapter, so the swap runs on the
		    				// calling thread; a null adapter still clears the current one.
		    				synchronizedSetAdapter(a);
		    				if (a != null) {
		    					return "";
		    				} else {
		    					if (json.has("html") && !json.isNull("html")) {
					                response = json.getString("html");
					                return super.makeHTML(response);
		    					}
		    				}
						}
	        		}
				}
				// Reached when adtype is absent or not "med", or when there is no med object.
				if (json.has("html") && !json.isNull("html")) {
			        response = json.getString("html");
			        return super.makeHTML(response);
		        }
			} catch (Exception e) {
				Log.d("makeHTML Exception", e);
				if (json.has("html") && !json.isNull("html")) {
			        // optString keeps this fallback from throwing again.
			        response = json.optString("html");
			        return super.makeHTML(response);
		        }
			}
        }
        return null;
    }
}

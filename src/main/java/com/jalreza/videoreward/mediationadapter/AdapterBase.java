/*
 * Common base for video-reward mediation adapters. It holds the listener and activity that
 * fetch(Activity, AdapterListener, int) stores before handing off to a subclass's fetch(int), and
 * forwards each ad event to that listener through null-checked helpers. Process-wide state, such
 * as the ad id and per-spot registries, lives in static fields. Its static helpers also keep a
 * retry queue of tracking URLs in an app-private file, one count<TAB>url line per entry:
 * appendTrackUrl adds lines, hitStoredTrackUrl requests each one and rewrites only the failures
 * with a raised count, and clearSpecifiedUrl drops a given URL.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AdapterBase {
	protected static final String ADSTIR_REWARD_INFO_FILENAME      = "adstir_reward_info.dat";
	protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";
	/**
	 * Held only around each delete-then-rewrite of the URL file, so two rewrites taken under this
	 * lock cannot interleave; the reads and direct appendTrackUrl calls happen outside it.
	 */
	private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();

	private Map<String, String> param = null;

	/**
	 * Static, so setAdId on any adapter changes the value that every adapter returns.
	 */
	protected static String adid;
	
	// 付与ユーザのuuid
	protected static String mediaUserId;

	private AdapterListener listener;
	private AdstirVideoRewardDistResponse distResponse;
	
	protected Activity activity;
	
	public abstract void fetch(int spot_no);
	public abstract void show(int spot_no);
	public abstract void pause();
	public abstract void resume(Activity activity);
	public abstract void destroy();

	public Map<String, String> getParameters() {
		return param;
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.param=parameters;
	}
	
	/**
	 * The listener and activity must be stored before the subclass fetch runs, because subclass
	 * loading reads activity and reports back through the helpers below.
	 */
	public void fetch(Activity activity, AdapterListener listener, int spot_no) {
		this.listener = listener;
		this.activity = activity;
		fetch(spot_no);
	}

	/**
	 * 初期化処理を行う.
	 *
	 */
	public static void init(Activity activity, ArrayList<AdstirVideoRewardConfig> configs, String uuid) {
		// The base has no initialisation of its own; subclasses declare their own static init,
		// which hides this one and is looked up by name through reflection.
		throw new UnsupportedOperationException();
	}

	public void destoryImple() {
		// Clearing the listener first turns every later event helper into a no-op, so callbacks
		// that arrive after destroy are dropped.
		this.listener=null;
        destroy();
    }

	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onLoad(int spot_no) {
		// Each helper below forwards only while a listener is set; before fetch(Activity, ...) or
		// after destoryImple the event is silently dropped.
		if(listener!=null)
			listener.onLoad(spot_no);
	}
	
	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onFailed(int spot_no) {
		if(listener!=null)
			listener.onFailed(spot_no);
	}

	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onStart() {
		if(listener!=null)
			listener.onStart();
	}
	
	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onStartFailed(int spot_no) {
		if(listener!=null)
			listener.onStartFailed(spot_no);
	}
	
	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onClicked() {
		if(listener!=null)
			listener.onClicked();
	}
	
	/**
	 * 配信結果を通知する.
	 */
	protected void onFinished(AdstirVideoRewardResult result) {
		if(listener!=null)
			listener.onFinished(result);
	}
	
	/**
	 * 配信結果を通知する.
	 */
	protected void onClose() {
		if(listener!=null)
			listener.onClose();
	}
	
	/**
	 * 配信結果を通知する.
	 */
	protected void onReward() {
		if(listener!=null)
			listener.onReward();
	}

	/**
	 * 配信結果を通知する.
	 * 
	 */
	protected void onRewardCanceled() {
		if(listener!=null)
			listener.onRewardCanceled();
	}
	
	public String getAdId() {
		return adid;
	}
	
	public void setAdId(String adid_) {
		adid=adid_;
	}
	
	public AdstirVideoRewardDistResponse getDistResponse() {
		return distResponse;
	}
	
	public void setDistResponse(AdstirVideoRewardDistResponse distResponse) {
		this.distResponse=distResponse;
	}
	
	public static void hitStoredTrackUrl(Context context){

		// Without a connection the stored queue is left untouched for a later call.
		if(!Network.isConnected(context))
			return;

		FileInputStream fis = null;
		StringBuilder fails = new StringBuilder();
		int count;
		
		try{
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			String line;
			String ua = Http.getUA(context);
			
			while ((line = br.readLine()) != null) {
				String[] items = line.split("\t");
				// A line with no tab makes this index throw; the outer catch logs it and ends the
				// pass without rewriting the file.
				String url = items[1];
				
				try{
				   count = Integer.parseInt(items[0]);
				}catch(NumberFormatException e){
					continue;
				}
				
				// Entries with a count above 10 or without an http prefix are skipped and, because
				// they are not added to fails, vanish when the file is rewritten. Example: a
				// stored count of 10 is still tried; if it fails it is saved as 11 and is dropped
				// on the next pass.
				if(count>10 || !url.startsWith("http"))
					continue;

				count ++;

				Log.d("Hit stored URL -> " + url);
				
				// hit url!
				String res = Http.getHttp(url, 10, ua);
				// A null response counts as a failure; URLs that succeed are not carried over and
				// so leave the queue.
				if(res == null){
					// fail
					fails.append(count).append("\t").append(url).append("\n");
				}
			}
			
			if(fails.length() > 0){
				Log.d("Retry URLs --> " + fails.toString());
				
				// The file is deleted and recreated with only the failed lines, because
				// appendTrackUrl opens in append mode and would otherwise add them after the old
				// contents.
				synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK){
					clearStoredTrackUrl(context);
					appendTrackUrl(context, fails.toString());
				}
				
			}else{
				// Every remaining URL either succeeded or was dropped, so the file is removed.
				clearStoredTrackUrl(context);
			}
			
		}catch(Exception e){
			Log.d(e);
		}finally{
			try{
				if(fis != null)fis.close();
			}catch(Exception e){
				Log.d(e);
			}
		}
	}
	
	private static void clearStoredTrackUrl(Context context){
		boolean result = context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);

		if(result)
			Log.d("Succeed to Clear File.");
		else
			Log.d("Failed to Clear File.");
	}
	
	/**
	 * Writes url verbatim in UTF-8 to the end of the file, creating it if needed. Callers must
	 * pass whole lines in count<TAB>url form with a trailing newline, since the readers split on
	 * that format. Failures are only logged.
	 */
	protected static void appendTrackUrl(Context context, String url){
	
		PrintWriter pw = null;
		FileOutputStream fos = null;
	
		try{	
	        fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_APPEND);
	        Log.d("appendURL url = "+url);
	        pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
	        pw.print(url);
	        pw.flush();
			
		} catch (Exception e) {
			Log.d(e);
		}finally{
			try{
				if(fos != null)fos.close();
				if(pw != null)pw.close();
			}catch(Exception e){
				Log.d(e);
			}
		}
	}
	
	protected static void clearSpecifiedUrl(Context context, String surl) {
		FileInputStream fis = null;
		StringBuilder save = new StringBuilder();
		int count;
		
		try{
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			String line;
			
			while ((line = br.readLine()) != null) {
				Log.d("clearSpecifiedUrl:"+line);
				String[] items = line.split("\t");
				String url = items[1];
				
				try{
				   count = Integer.parseInt(items[0]);
				}catch(NumberFormatException e){
					continue;
				}

				// Matches the exact URL string and drops every copy of it, along with non-http
				// entries; kept lines keep their counts, and lines whose count doesn't parse are
				// dropped as well.
				if(url.equals(surl) || !url.startsWith("http")){
					Log.d("Delete url -> "+url);
					continue;
				}

				save.append(count).append("\t").append(url).append("\n");
			}
			
			// When nothing is kept, the file is deleted rather than left empty.
			if(save.length() > 0){
				Log.d("Update URLs --> " + save.toString());
				
				synchronized(ADSTIR_REWARD_TRACK_URL_FILELOCK){
					clearStoredTrackUrl(context);
					appendTrackUrl(context, save.toString());
				}
				
			}else{
				clearStoredTrackUrl(context);
			}
			
		}catch(Exception e){
			Log.d(e);
		}finally{
			try{
				if(fis != null)fis.close();
			}catch(Exception e){
				Log.d(e);
			}
		}
	}
	
	/**
	 * Static, so it is shared by every adapter subclass; it is keyed by Integer spot number, hence
	 * the lint suppression for using HashMap instead of SparseArray.
	 */
	@SuppressLint("UseSparseArrays")
	protected static HashMap<Integer, Boolean> initialized = new HashMap<Integer, Boolean>();

	/**
	 * 現在実行されているインスタンス.spot_no順．
	 */
	protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();

}

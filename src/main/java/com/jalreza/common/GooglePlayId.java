/*
 * Fetches the advertising identifier on a background thread and hands it, AES-encrypted and
 * Base64-encoded, to a caller's listener. getGooglePlayId starts a thread running
 * GooglePlayIdRunnable, which first checks that the advertising-ID client class can be loaded and
 * then builds GooglePlayIdAdapterImpl by reflection to query the ID. A wrapping listener passes
 * the raw ID through encodeAES before the caller's callback runs, so that callback fires on the
 * worker thread. A missing class, limited ad tracking or any caught failure reaches the callback
 * as null.
 */
package com.jalreza.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class GooglePlayId {
	private GooglePlayId() {
	}
	
	public interface GooglePlayIdListenner{
		public void returnGooglePlayId(String aId);
	}

	/**
	 * The caller's callback runs on the new thread, so any UI work inside it has to be posted back
	 * by the caller.
	 */
	public static void getGooglePlayId(final Context aContext, final GooglePlayIdListenner aCallback) {
		//GooglePlayのIDャ取得
		new Thread(new GooglePlayIdRunnable(aContext, new GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(final String aId) {
				aCallback.returnGooglePlayId(encodeAES(aId));
			}
		})).start();
	}
	
	private static class GooglePlayIdRunnable implements Runnable {
		private static final String GOOGLEID_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

		private final Context context;
		private final GooglePlayIdListenner callback;

		public GooglePlayIdRunnable(final Context aContext, final GooglePlayIdListenner aCallback) {
			this.context = aContext;
			this.callback = aCallback;
		}

		@Override
		public void run() {
			String googleid = null;
			try {
				// A missing class shows up as a NoClassDefFoundError, an Error that catch
				// (Exception) would not stop, so the name check turns that case into a null ID.
				if (classCheck(GOOGLEID_CLASS)) {
					final GooglePlayIdAdapter idAdapter = GooglePlayIdAdapterImpl.class.getConstructor().newInstance();
					googleid = idAdapter.getId(context);
				}
			} catch (Exception e) {
				Log.e(e);
			}
			
			// Listener failures are caught on their own, so a throwing callback is logged and the
			// worker thread still ends normally.
			try {
				callback.returnGooglePlayId(googleid);
			} catch (Exception e) {
				Log.e(e);
			}
		}

		private static boolean classCheck(String aClassName) {
			boolean result = false;
			try {
				Class<?> cls = Class.forName(aClassName);
				result = (cls != null);
				if (!result) {
					Log.w(aClassName + " not found");
				}
			} catch (ClassNotFoundException e) {
				Log.w(aClassName + " not found");
			}

			return result;
		}
	}
	
	private static abstract class GooglePlayIdAdapter {
		public abstract String getId(Context aContext);
	}

	private static class GooglePlayIdAdapterImpl extends GooglePlayIdAdapter {
		// getConstructor() で取得できるよう public にする
		public GooglePlayIdAdapterImpl() {
			super();
		}

		@Override
		public String getId(Context aContext) {
			String googleid = null;
			try {
				Log.d("AdvertisingIdClient.getAdvertisingIdInfo");
				// This call blocks, which is why it is reached only from the worker thread started
				// in getGooglePlayId.
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(aContext);	//重たい処理
				// When the user has limited ad tracking, the ID is withheld and null is returned.
				if (!info.isLimitAdTrackingEnabled()) {
					googleid = info.getId();
				}
			} catch (Exception e) {
				Log.e(e);
			}

			return googleid;
		}
	}

	/**
	 * Null input returns null. The key is the SHA-256 digest of the key string, giving a 32-byte
	 * AES-256 key, and the IV is the UTF-8 bytes of a 16-character string, matching AES's 16-byte
	 * block. Any exception yields null.
	 */
	public static String encodeAES(String aId) {
		//AES暗号化
		if (aId == null  ) {
			return null;
		}
		String key = "AES_KEY_PLACEHOLDER";
		String iv = "5GUNjveGqIy7x5JW";
		String value;

		try {
			byte[] keybyte;
			byte[] ivbyte;
			
			Log.d(aId);
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			keybyte = md.digest(key.getBytes("UTF-8"));
			Key keySpec  = new SecretKeySpec(keybyte, "AES");
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
			byte[] source = aId.getBytes("UTF-8");
			
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			// PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes, so a
			// 36-character ID becomes 48 bytes before Base64 encoding.
			value = Base64.encodeBytes(c.doFinal(source), 16);

			Log.d(value);
			return value;
			
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}
}

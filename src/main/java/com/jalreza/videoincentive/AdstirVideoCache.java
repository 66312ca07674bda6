/*
 * Downloads a video from a URL into a folder under the app cache directory on a background thread,
 * then reports either the local file path or an error to a listener through a Handler. cache,
 * isCached and deleteFile all find a URL's file the same way, through getCachePath and
 * getFilename. Data is written to a ".tmp" file and renamed only once it is fully written, so a
 * partly downloaded file never shows up under the final name. Listener callbacks are posted to the
 * handler rather than called on the download thread.
 */
package com.jalreza.videoincentive;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

// キャッシュ管理
public class AdstirVideoCache {
	// キャッシュフォルダ名
	private static final String cacheDirName = "adstir_video_insentive_cache";

	/**
	 * The listener of the latest cache() call. Each download reports to the listener that its own
	 * cache() call was given.
	 */
	private static AdstirVideoCacheListener adstirVideoCacheListener = null;

	/**
	 * Created when the class loads, so it is bound to the looper of the thread that first uses the
	 * class, and every listener callback runs on that thread.
	 */
	private static Handler handler = new Handler();

	public static AdstirVideoCacheListener getAdstirVideoCacheListener() {
		return adstirVideoCacheListener;
	}

	public static void setAdstirVideoCacheListener(
			AdstirVideoCacheListener adstirVideoCacheListener) {
		AdstirVideoCache.adstirVideoCacheListener = adstirVideoCacheListener;
	}

	/**
	 * Returns at once. The download runs on a new thread, and the result reaches the listener
	 * later through sendSuccess or sendFailure.
	 */
	public static void cache(final Context context, final String mediaUrl,
			final AdstirVideoCacheListener adstirVideoCacheListener) {
		setAdstirVideoCacheListener(adstirVideoCacheListener);

		new Thread(new Runnable() {

			@Override
			public void run() {
				String fileName = null;
				String tmpFileName = null;
				File dirname = null;
				File file = null;
				File tmpfile = null;
				URL url = null;
				InputStream in = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;

				try {
					fileName = getFilename(mediaUrl);
					tmpFileName = fileName + ".tmp";

					dirname = getCachePath(context);

					tmpfile = new File(dirname, tmpFileName);

					Log.d("file:" + dirname.toString());

					// A temp file left by an earlier attempt is removed before anything else.
					if (tmpfile.exists()) {
						tmpfile.delete();
					}

					file = new File(dirname, fileName);

					Log.d("file:" + file.toString());

					// An existing final file counts as a hit and is reported with no network
					// access, because only fully written downloads ever get this name.
					if (file.exists()) {
						sendSuccess(adstirVideoCacheListener, file.toString());
						return;
					}

					url = new URL(mediaUrl);
				} catch (Exception e) {
					Log.e(e);
					sendFailure(adstirVideoCacheListener, AdstirVideoIncentivizedError.INTERNAL_ERROR);
					return;
				}

				try {
					// 接続失敗のみネットワークエラーとして通知
					try {
						in = url.openStream();
						bis = new BufferedInputStream(in);
					} catch (IOException e) {
						Log.e(e);
						sendFailure(adstirVideoCacheListener, AdstirVideoIncentivizedError.NETWORK_ERROR);
						return;
					}

					// From here on, any read or write failure counts as INTERNAL_ERROR, not
					// NETWORK_ERROR, and the partial temp file is deleted.
					fos = new FileOutputStream(tmpfile);
					bos = new BufferedOutputStream(fos);

					byte data[] = new byte[256];
					int count = 0;
					// Copies in 256-byte chunks until read returns -1 at the end of the stream.
					// count is the number of bytes the last read filled.
					while (true) {
						if ((count = bis.read(data)) == -1) {
							break;
						}
						bos.write(data, 0, count);
					}
					bos.flush();

					// rename
					file = new File(dirname, fileName);
					// The file appears under its final name only after the whole body has been
					// flushed, which is what isCached and the hit check above rely on.
					tmpfile.renameTo(file);
				} catch (Exception e) {
					Log.e(e);
					if (tmpfile != null) {
						try {
							if (tmpfile.exists()) {
								tmpfile.delete();
							}
						} catch (Exception e1) {
							Log.e(e1);
						}
					}
					sendFailure(adstirVideoCacheListener, AdstirVideoIncentivizedError.INTERNAL_ERROR);
					return;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (bis != null) {
							bis.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (bos != null) {
							bos.close();
						}
					} catch (Exception e) {
						Log.e(e);
					}
				}

				// Reached only when the download and the rename finished without an exception.
				sendSuccess(adstirVideoCacheListener, file.getAbsolutePath());
			}
		}).start();
	}

	/**
	 * Posts to the handler so that cacheFailed runs on the handler's thread. A null listener drops
	 * the result.
	 */
	private static void sendFailure(final AdstirVideoCacheListener adstirVideoCacheListener,
			final AdstirVideoIncentivizedError error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adstirVideoCacheListener != null) {
					adstirVideoCacheListener.cacheFailed(error);
				}
			}
		});
	}

	/**
	 * Posts the same way as sendFailure, but passes the file path to cacheCompleted.
	 */
	private static void sendSuccess(final AdstirVideoCacheListener adstirVideoCacheListener,
			final String path) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adstirVideoCacheListener != null) {
					adstirVideoCacheListener.cacheCompleted(path);
				}
			}
		});
	}

	// URLからファイル名を取得
	protected static String getFilename(String url)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {

		// cache, isCached and deleteFile all build the cache file name through this method.
		return Sha1.generate(url);
	}

	// キャッシュフォルダを取得
	protected static File getCachePath(Context context) {
		// キャッシュフォルダPath取得
		File cachePath = context.getCacheDir();

		// The external cache dir is used only when the internal one is null.
		if (cachePath == null) {
			cachePath = context.getExternalCacheDir();
		}

		// DebugCode
		Log.d("cachePath:" + cachePath.toString());

		String dirPath = cachePath.getAbsolutePath() + "/" + cacheDirName;

		// DebugCode
		Log.d("cachePath:" + dirPath);

		cachePath = new File(dirPath);
		// mkdir creates just this one folder level and leaves an existing folder as it is.
		cachePath.mkdir();

		return cachePath;
	}

	// キャッシュを全削除
	public static boolean deleteAll(Context context) {
		// Returns true only when every entry in the cache folder was deleted. An empty folder
		// gives 0 == 0, so it returns true. For example, 3 files with one failed delete give
		// success 2 and a result of false.
		boolean result = false;
		int success = 0;

		File dirname = getCachePath(context);

		// キャッシュフォルダ配下のファイルリスト取得
		File files[] = dirname.listFiles();
		// Only the direct entries of the folder are deleted. delete returns false on a non-empty
		// subfolder, and that counts as a failure.
		for (File file : files) {
			if (file.delete()) {
				success++;
			}
		}

		if (success == files.length) {
			result = true;
		}

		return result;
	}

	// 指定したファイルを削除
	protected static boolean deleteFile(Context context, String url) {
		// A missing file gives false, and so does any exception, including one from the hash.
		boolean result = false;
		try {
			File dirname = getCachePath(context);
			File tmpfile = new File(dirname, getFilename(url));
			result = tmpfile.delete();
		} catch (Exception e) {
		}

		return result;
	}

	// 指定されたファイルがキャッシュされているかチェック
	public static boolean isCached(Context context, String url) {
		// True only when the final file exists. A download still in progress sits under the ".tmp"
		// name and so reads as not cached. Any exception gives false.
		boolean result = false;
		try {
			File dirname = getCachePath(context);
			File tmpfile = new File(dirname, getFilename(url));
			result = tmpfile.exists();
		} catch (Exception e) {
		}
		return result;
	}
}

/*
 * Appends a URL to the app-private file adstir_reward_store_url.dat, encoded as UTF-8. Append mode
 * keeps earlier entries.
 */
package com.jalreza.videoincentive;

import android.content.Context;

import com.jalreza.common.Log;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class AdstirStoreTrackEvent
{
	private static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";

	protected static void appendTrackUrl(Context context, String url)
	{
		PrintWriter writer = null;
		FileOutputStream fo = null;
		try
		{
			fo = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_APPEND);
			Log.d("appendURL url = " + url);
			writer = new PrintWriter(new OutputStreamWriter(fo, "UTF-8"));
			// print adds no separator, so consecutive URLs sit back to back unless the caller
			// includes one.
			writer.print(url);
			writer.flush();
		}
		catch (Exception e)
		{
			// Failures are only logged: the URL is not stored and the caller is not told.
			Log.d(e);
		}
		finally
		{
			try
			{
				// The stream is closed before the writer; the writer has already flushed its text.
				if (fo != null)
					fo.close();
				if (writer != null)
					writer.close();
			}
			catch (Exception exception)
			{
				Log.d(exception);
			}
		}
	}

}

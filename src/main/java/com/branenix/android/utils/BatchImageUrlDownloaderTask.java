/*
 * Downloads a list of image URLs one after another on a background thread and decodes each into a
 * Bitmap. It reports each image, a cancellation, or the finished array to an optional listener on
 * the UI thread. Each download publishes its index, bitmap and any exception through
 * publishProgress, and onProgressUpdate unpacks them in that same order.
 */
package com.branenix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class BatchImageUrlDownloaderTask extends AsyncTask<String, Object, Bitmap[]>
{
	public interface BatchImageDownloadListener
	{
		void GotImage( int idx, Bitmap bmp, Exception e );

		void Cancelled();

		void Finished( Bitmap[] imgs );
	}

	private final BatchImageDownloadListener	m_listener;

	public BatchImageUrlDownloaderTask( BatchImageDownloadListener listener )
	{
		m_listener = listener;
	}

	@Override
	protected Bitmap[] doInBackground( String... params )
	{
		// One slot per URL. A slot stays null when its download fails or when cancellation stops
		// the loop before reaching it.
		Bitmap[] images = new Bitmap[params.length];

		for ( int i = 0; i < params.length; i++ )
		{
			// Checked only before each download starts, so a cancel takes effect between images,
			// never partway through one.
			if ( isCancelled() )
			{
				break;
			}

			String url = params[i];
			Exception ex = null;
			try ( InputStream is = new URL( url ).openStream() )
			{
				images[i] = BitmapFactory.decodeStream( is );
			}
			catch ( Exception e )
			{
				ex = e;
			}
			// The order index, bitmap, exception must match the casts in onProgressUpdate. A null
			// bitmap with a null exception means the stream was read but could not be decoded.
			publishProgress( i, images[i], ex );
		}
		return images;
	}

	@Override
	protected void onProgressUpdate( Object... values )
	{
		if ( m_listener != null )
		{
			m_listener.GotImage( (Integer) values[0], (Bitmap) values[1],
					(Exception) values[2] );
		}
	}

	@Override
	protected void onPostExecute( Bitmap[] result )
	{
		if ( !isCancelled() )
		{
			if ( m_listener != null )
			{
				m_listener.Finished( result );
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		if ( m_listener != null )
		{
			m_listener.Cancelled();
		}
	}
}

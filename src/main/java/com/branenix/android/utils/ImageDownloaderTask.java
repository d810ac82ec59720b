/*
 * Downloads and decodes one image URL in the background, then on the UI thread hands the Bitmap to
 * an optional listener and sets it on an optional ImageView. Only the first URL passed to execute
 * is used, and nothing is delivered if the task was cancelled.
 */
package com.branenix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap>
{
	public interface ImageDownloadListener
	{
		void GotImage( Bitmap bmp );

		void Cancelled();
	}

	private final ImageView				m_imageView;
	private final ImageDownloadListener	m_listener;

	public ImageDownloaderTask( ImageView ivUpdate )
	{
		this( ivUpdate, null );
	}

	public ImageDownloaderTask( ImageDownloadListener listener )
	{
		this( null, listener );
	}

	public ImageDownloaderTask( ImageView ivUpdate, ImageDownloadListener listener )
	{
		m_imageView = ivUpdate;
		m_listener = listener;
	}

	@Override
	protected Bitmap doInBackground( String... params )
	{
		String url = params[0];
		Bitmap bmp = null;
		try ( InputStream is = new URL( url ).openStream() )
		{
			bmp = BitmapFactory.decodeStream( is );
		}
		catch ( Exception e )
		{
		}
		// Every failure is swallowed, so the listener and the ImageView both receive null instead
		// of an error, and the caller cannot tell why.
		return bmp;
	}

	@Override
	protected void onPostExecute( Bitmap result )
	{
		if ( !isCancelled() )
		{
			if ( m_listener != null )
			{
				m_listener.GotImage( result );
			}

			if ( m_imageView != null )
			{
				m_imageView.setImageBitmap( result );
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

package com.branenix.android.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All DB objects should derive from this.
 */
public abstract class SobrioDomainObject extends SobrioMarshallableObject
{
	/**
	 * Keys of the server's JSON representation shared by all domain objects.
	 */
	static final String OBJ_OBJECTID = "_id";
	static final String OBJ_CREATEDAT = "createdAt";
	static final String OBJ_LASTUPDATED = "updatedAt";
	
	/**
	 * Empty until SetInternalData runs, or the manager creates the object from its id alone.
	 */
	String m_cachedObjectId = "";
	
	SobrioDomainObject()
	{
		super();
	}
	
	/**
	 * Gets the client objectId of the DBObject.
	 * @return The current objectId of the DBObject.
	 */
	public synchronized String GetObjectId()
	{
		return m_cachedObjectId;
	}

	/**
	 * Gets the creation date of the DBObject.
	 * @return The time at which the current DBObject was created server side.
	 */
	public synchronized Date GetCreatedAt()
	{
		return getDateField(OBJ_CREATEDAT);
	}	
	
	/**
	 * Gets the last updated date of the DBObject.
	 * @return The time at which the current DBObject was last updated server side.
	 */
	public synchronized Date GetLastUpdated()
	{
		return getDateField(OBJ_LASTUPDATED);
	}	
	
	/**
	 * Checks whether the other object has the same objectId as this one.
	 * @return true if the objectIds match, false otherwise.
	 */
	public synchronized boolean IsDomainEqual(SobrioDomainObject other)
	{
		if (other == null)
		{
			return false;
		}
		// Two objects that both still have an empty id compare equal.
		return other.GetObjectId().contentEquals(this.GetObjectId());
	}

	protected synchronized void SetInternalData(JSONObject data)
		throws SobrioClientException
	{
		// The id is read before and after replacing the data, so a changed id moves the cache
		// entry to this instance. Requires an initialized manager.
		String oldObjectId = optStringField(SobrioDomainObject.OBJ_OBJECTID);
		super.SetInternalData(data);		
		String newObjectId = optStringField(SobrioDomainObject.OBJ_OBJECTID);
		// if objectId changed (new object) update the object cache
		if(!oldObjectId.contentEquals(newObjectId))
		{
			SobrioDatabaseManager.GetInstance().UpdateCachedDomainObject(oldObjectId, 
																		 newObjectId, 
																		 this);
		}
		// Updated only after the cache, so GetObjectId never reports an id that the cache does not
		// yet map.
		m_cachedObjectId = newObjectId;
	}
	
	/**
	 * ** TO OVERRIDE
	 * Fetches the object's current data from the DB Server.
	 * @throws SobrioClientException If the object is not refreshable.
	 */
	protected JSONObject RefreshInternal()
		throws SobrioClientException, SobrioDatabaseException
	{
		// Subclasses that support refreshing override this; the default always throws.
		throw new SobrioClientException("Trying to refresh a non refreshable object.");
	}
	
	/**
	 * ** TO OVERRIDE
	 * Commits object fields to the DB Server.
	 * @throws SobrioClientException If the object is not commitable.
	 */
	protected JSONObject CommitInternal()
		throws SobrioClientException, SobrioDatabaseException
	{
		throw new SobrioClientException("Trying to commit a non commitable object.");		
	}
	
	// STATIC HELPER METHODS ************************************************

	static boolean validateDomainData(JSONObject json)
	{
		// A null object, or one missing either the id or createdAt, is not valid.
		return json != null 
				&& json.has(SobrioDomainObject.OBJ_OBJECTID) 
				&& json.has(SobrioDomainObject.OBJ_CREATEDAT);
	}
	
	static String getObjectIdFromJSON(JSONObject data)
	{
		// optString yields an empty string when the key is missing.
		return data.optString(SobrioDomainObject.OBJ_OBJECTID);
	}
	

	/**
	 * Elements may be bare id strings or full objects. Failing elements are logged and dropped, so
	 * the result can be shorter than the input. A null array gives an empty list.
	 */
	static <T extends SobrioDomainObject> List<T> parseJSONDomainObjectsArray(JSONArray readOnlyArray,
															 	   Class<T> wrapToClass,
															 	   boolean validateBeforeInserting)
	{
		List<T> objs = new ArrayList<T> ();
		// Throws a RuntimeException, which the loop does not catch, if the manager is not
		// initialized.
		SobrioDatabaseManager db = SobrioDatabaseManager.GetInstance();
				
		if(readOnlyArray != null)
		{
			for(int i = 0; i < readOnlyArray.length(); i++)
			{
				try
				{
					T newDomainObj = null;
					JSONObject data = readOnlyArray.optJSONObject(i);
					if(data == null)
					{
						try
						{
							String objectId = readOnlyArray.getString(i);
							newDomainObj = 
								db.GetOrCreateDomainObject(objectId, wrapToClass);
						}
						catch (JSONException e)
						{
							throw new SobrioClientException("Tried to access a field as a domain field that was " +
															"not an objectID or a populated object", e);
						}
					}
					else
					{
						String objectId = getObjectIdFromJSON(data);
						newDomainObj = 
							db.GetOrCreateDomainObject(objectId, wrapToClass, data);
					}
					// With validation on, objects lacking complete data are skipped.
					if(!validateBeforeInserting || newDomainObj.HasCompleteData())
					{
						objs.add(newDomainObj);		
					}																																										
				}
				catch(SobrioClientException e)
				{
					Log.e("Sobrio DomainObject", "Error parsing a member of a domain objects array; dropped from array..", e);
				}
			}
		}
		return objs;
	}	
	
	/**
	 * Downloads an image from a URL and hands it to the registered listeners and image views.
	 */
	protected final class DownloadImageUrlTask extends AsyncTask<String, Void, Bitmap>
	{
		private final ArrayList<IFetchImageListener> m_listeners;
		private final ArrayList<ImageView> m_views;

		DownloadImageUrlTask()
		{
			m_listeners = new ArrayList<IFetchImageListener>();
			m_views = new ArrayList<ImageView>();
		}
		
		public DownloadImageUrlTask(ImageView v)
		{
			m_listeners = new ArrayList<IFetchImageListener>();
			m_views = new ArrayList<ImageView>();
			m_views.add(v);
		}

		DownloadImageUrlTask(IFetchImageListener listener)
		{
			m_listeners = new ArrayList<IFetchImageListener>();
			m_listeners.add(listener);
			m_views = new ArrayList<ImageView>();
		}

		public void addListener(IFetchImageListener imageListener)
		{
			// The list lock is also taken by onPostExecute, so adding from another thread cannot
			// corrupt iteration.
			synchronized (m_listeners)
			{
				m_listeners.add(imageListener);
			}
		}
		
		public void addImageView(ImageView v)
		{
			synchronized (m_views)
			{
				m_views.add(v);
			}
		}

		@Override
		protected Bitmap doInBackground(String... args)
		{
			String urlString = args[0];
			Bitmap bitmap = null;
			try (InputStream in = new URL(urlString).openStream())
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			catch (Exception e)
			{
				// Any failure yields a null bitmap, which is still delivered to listeners and
				// views.
				Log.e("Sobrio ImageFetch Task", "Could not fetch image.", e);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			synchronized (m_listeners)
			{
				for (IFetchImageListener l : m_listeners)
				{
					if (l != null)
					{
						l.ImageFetched(result);
					}
				}
			}
			synchronized (m_views)
			{
				for (ImageView v : m_views)
				{
					if(v != null)
					{
						// Views are shown only on success, but a null result still clears their
						// image.
						if(result != null)
						{
							v.setVisibility(View.VISIBLE);
						}
						v.setImageBitmap(result);
					}
				}
			}
		}
	}

	public interface IFetchImageListener
	{
		void ImageFetched(Bitmap image);
	}

	/**
	 * Applies the server result to the object on a background thread and reports the object and
	 * exception (null on success) on the UI thread.
	 */
	protected static class RefreshTask
		extends AsyncTask<Void, Void, SobrioException>
	{
		private JSONObject m_resultData;
		private final SobrioDomainObject m_object;
		private final IRefreshObjectListener m_callback;

		public RefreshTask(SobrioDomainObject object, IRefreshObjectListener callback)
		{
			m_object = object;
			m_callback = callback;
		}

		@Override
		protected SobrioException doInBackground(Void... args)
		{
			SobrioException ex = null;
			try
			{
				m_resultData = m_object.RefreshInternal();
				m_object.SetInternalData(m_resultData);
			}
			catch (SobrioException e)
			{
				ex = e;
			}
			catch (Exception e)
			{
				ex = new SobrioClientException(e);
			}
			return ex;
		}

		@Override
		protected void onPostExecute(SobrioException exception)
		{
			if (m_callback != null)
			{
				m_callback.RefreshComplete(m_object, exception);
			}
		}
	}

	protected static class CommitTask
		extends AsyncTask<Void, Void, SobrioException>
	{
		private JSONObject m_resultData;
		private final SobrioDomainObject m_object;
		private final ICommitChangeListener m_callback;

		public CommitTask(SobrioDomainObject object, ICommitChangeListener callback)
		{
			m_object = object;
			m_callback = callback;
		}

		@Override
		protected SobrioException doInBackground(Void... args)
		{
			SobrioException ex = null;
			try
			{
				m_resultData = m_object.CommitInternal();
				m_object.SetInternalData(m_resultData);
			}
			catch (SobrioException e)
			{
				ex = e;
			}
			catch (Exception e)
			{
				ex = new SobrioClientException(e);
			}
			return ex;
		}

		@Override
		protected void onPostExecute(SobrioException exception)
		{
			if (m_callback != null)
			{
				m_callback.CommitChangeComplete(m_object, exception);
			}
		}
	}
}

package com.branenix.android.client;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Contains information about a car including make,
 * model, year, color and license plate.
 *
 */
public class Car extends SobrioDomainObject
{
    static final String CAR_MAKE = "make";
    static final String CAR_MODEL = "model";
    static final String CAR_COLOR = "color";
    static final String CAR_YEAR = "year";

    static final String CAR_LICENSEPLATE = "licensePlate";
    static final String CAR_IMAGE = "photo";

    Car()
    {
    }

    /**
     * Builds a new car from entered values, to be sent with User.AddNewCar.
     */
    public static Car CreateNewCar(String make, String model, String color, String year, String licensePlate)
    {
        Car newCar = new Car();
        newCar.SetMake(make);
        newCar.SetModel(model);
        newCar.SetColor(color);
        newCar.SetYear(year);
        newCar.SetLicensePlate(licensePlate);

        return newCar;
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateCarData(this.GetInternalData());
    }

    /**
     * Gets the make of the car for display in the user interface.
     * 
     * @return The make of the car for display in the user interface if fetched, null otherwise;
     */
    public String GetMake()
    {
        return this.getStringField(CAR_MAKE);
    }

    /**
     * Sets the make of the car for display in the user interface.
     * 
     * @param make The make of the car for display in the user interface.
     */
    protected synchronized void SetMake(String make)
    {
        this.putFieldName(CAR_MAKE, make);
    }

    /**
     * Gets the model of the car for display in the user interface.
     * 
     * @return The model of the car for display in the user interface if fetched, null otherwise;
     */
    public String GetModel()
    {
        return this.getStringField(CAR_MODEL);
    }

    /**
     * Sets the model of the car for display in the user interface.
     * 
     * @param model The model of the car for display in the user interface.
     */
    protected synchronized void SetModel(String model)
    {
        this.putFieldName(CAR_MODEL, model);
    }

    /**
     * Gets the color of the car for display in the user interface.
     * 
     * @return The color of the car for display in the user interface if fetched, null otherwise;
     */
    public String GetColor()
    {
        return this.getStringField(CAR_COLOR);
    }

    /**
     * Sets the color of the car for display in the user interface.
     * 
     * @param color The color of the car for display in the user interface.
     */
    protected synchronized void SetColor(String color)
    {
        this.putFieldName(CAR_COLOR, color);
    }

    /**
     * Gets the year of the car for display in the user interface.
     * 
     * @return The year of the car for display in the user interface if fetched, null otherwise;
     */
    public String GetYear()
    {
        return this.getStringField(CAR_YEAR);
    }

    /**
     * Sets the year of the car for display in the user interface.
     * 
     * @param year The year of the car for display in the user interface.
     */
    protected synchronized void SetYear(String year)
    {
        this.putFieldName(CAR_YEAR, year);
    }

    /**
     * Gets the license plate of the car for display in the user interface.
     * 
     * @return The license plate of the car for display in the user interface if fetched, null otherwise;
     */
    public String GetLicensePlate()
    {
        return this.getStringField(CAR_LICENSEPLATE);
    }

    /**
     * Sets the license plate of the car for display in the user interface.
     * 
     * @param licensePlate The license plate of the car for display in the user interface.
     */
    protected synchronized void SetLicensePlate(String licensePlate)
    {
        this.putFieldName(CAR_LICENSEPLATE, licensePlate);
    }

    public String GetImageUrl()
    {
        return this.optStringField(CAR_IMAGE);
    }

    /**
     * The image is only ever set by the download callbacks below.
     */
    private Bitmap m_cachedImage;
    private DownloadImageUrlTask m_dlTask;

    public Bitmap GetCachedImage()
    {
        return m_cachedImage;
    }

    public void FetchImage()
    {
        FetchImage((IFetchImageListener) null);
    }

    /**
     * While a download is still pending or running, the listener joins that task instead of
     * starting a second one. A finished AsyncTask cannot be executed again, so a new task is
     * created. The listener may be null; the image is still cached.
     */
    public void FetchImage(final IFetchImageListener listener)
    {
        if (m_dlTask != null && m_dlTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            m_dlTask.addListener(listener);
        }
        else
        {
            // This wrapper always updates the cache before forwarding to the caller's listener.
            m_dlTask = new DownloadImageUrlTask(new IFetchImageListener()
            {

                @Override
                public void ImageFetched(Bitmap image)
                {
                    m_cachedImage = image;
                    if (listener != null)
                        listener.ImageFetched(image);
                }
            });
            m_dlTask.execute(GetImageUrl());
        }
    }

    /**
     * This works like the listener overload, but the view is attached to the running task. Only a
     * freshly created task gets the listener that fills the cache.
     */
    public void FetchImage(ImageView imageView)
    {
        if (m_dlTask != null && m_dlTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            m_dlTask.addImageView(imageView);
        }
        else
        {
            m_dlTask = new DownloadImageUrlTask(imageView);
            // The constructor takes the view, so the cache update is added as a separate listener.
            m_dlTask.addListener(new IFetchImageListener()
            {

                @Override
                public void ImageFetched(Bitmap image)
                {
                    m_cachedImage = image;
                }
            });
            m_dlTask.execute(GetImageUrl());
        }
    }

    /**
     * A car needs nothing beyond the common domain checks.
     */
    static boolean validateCarData(JSONObject data)
    {
        return validateDomainData(data);
    }
}

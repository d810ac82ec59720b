/*
 * Base for rating records. It reads an optional name and message and a required thumbs value from
 * the object's JSON data. RatingValue converts between the stored integer and the enum.
 * validateRatingData requires only the rating value beyond the base domain checks.
 */
package com.branenix.android.client;

import org.json.JSONObject;

/**
 * Base of the ratings a user gets as a driver or as a rider.
 */
public abstract class Rating extends SobrioDomainObject
{
    /**
     * The numbers are the "rating" values exchanged with the server, positive for thumbs up and
     * negative for thumbs down.
     */
    public static enum RatingValue
    {
        ThumbsUp(1),
        ThumbsDown(-1);

        private final int m_val;

        private RatingValue(int val)
        {
            m_val = val;
        }

        public int val()
        {
            return m_val;
        }

        /**
         * Any other number gives null.
         */
        static RatingValue fromInt(int val)
        {
            return val == ThumbsUp.m_val ? ThumbsUp : val == ThumbsDown.m_val ? ThumbsDown : null;
        }
    }

    static final String RATING_NAME = "name";

    static final String RATING_MESSAGE = "message";

    static final String RATING_VALUE = "rating";

    Rating()
    {
    }

    public String GetName()
    {
        // optStringField is used because the name and message may be absent, as validateRatingData
        // does not require them.
        return optStringField(RATING_NAME);
    }

    public String GetMessage()
    {
        return optStringField(RATING_MESSAGE);
    }

    public RatingValue GetRatingValue()
    {
        // A stored value other than 1 or -1 gives null here; for example, 0 returns null rather
        // than a RatingValue, so callers must allow for null.
        return RatingValue.fromInt(getIntField(RATING_VALUE));
    }

    /**
     * The rating value is required and must not be null; the name and message are optional.
     */
    static boolean validateRatingData(JSONObject data)
    {
        return validateDomainData(data) && hasNonNullField(data, RATING_VALUE);
    }
}

/*
 * Holds a feedback message and its sending user, and sends new feedback asynchronously.
 * SendFeedback starts a SendFeedbackTask. Its background step sends the text through
 * SobrioDatabaseManager and turns the JSON reply into a Feedback through GetOrCreateDomainObject,
 * keyed by the id in that reply. The task then hands the result and any error to the listener on
 * the main thread.
 */
package com.branenix.android.client;

import android.os.AsyncTask;

import org.json.JSONObject;

public class Feedback extends SobrioDomainObject
{

    static final String FEEDBACK_MESSAGE = "message";

    static final String FEEDBACK_USER = "user";

    Feedback()
    {
    }

    @Override
    public boolean HasCompleteData()
    {
        return validateFeedbackData(this.GetInternalData());
    }

    public synchronized String GetMessage()
    {
        return optStringField(FEEDBACK_MESSAGE);
    }

    private User m_cachedUser = null;

    public User GetUser()
    {
        return m_cachedUser;
    }

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        super.SetInternalData(data);

        // The user is cached only when present. Otherwise any earlier cached user is kept.
        if (hasNonNullField(FEEDBACK_USER))
            m_cachedUser = this.getDomainObjectField(FEEDBACK_USER, User.class);
    }

    static boolean validateFeedbackData(JSONObject data)
    {
        return validateDomainData(data) && hasNonNullField(data, FEEDBACK_MESSAGE);
    }

    /**
     * AsyncTask.execute must be called from the main thread. The listener may be null, in which
     * case the result is dropped.
     */
    public static void SendFeedback(String message, ISendFeedbackListener listener)
    {
        SendFeedbackTask sendFeedback = new SendFeedbackTask(listener);
        sendFeedback.execute(message);
    }

    private static class SendFeedbackTask extends AsyncTask<String, Void, SobrioException>
    {

        private final ISendFeedbackListener m_listener;
        private Feedback m_feedback;

        public SendFeedbackTask(ISendFeedbackListener listener)
        {
            m_listener = listener;
        }

        @Override
        protected SobrioException doInBackground(String... params)
        {
            // Only the first parameter is used. SendFeedback always passes exactly one.
            String message = params[0];
            SobrioException exception = null;
            // SobrioExceptions pass through unchanged, and any other exception is wrapped as a
            // SobrioClientException. If either call fails, m_feedback stays null.
            try
            {
                JSONObject data = SobrioDatabaseManager.GetInstance().SendFeedback(message);
                m_feedback = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(getObjectIdFromJSON(data),
                        Feedback.class, data);
            }
            catch (SobrioException sobEx)
            {
                exception = sobEx;
            }
            catch (Exception ex)
            {
                exception = new SobrioClientException(ex);
            }
            return exception;
        }

        /**
         * Runs on the main thread. The listener gets either a feedback with a null exception, or a
         * null feedback with the error.
         */
        @Override
        protected void onPostExecute(SobrioException exception)
        {
            if(m_listener != null){
                m_listener.FeedbackSent(m_feedback, exception);
            }
        }

    }

}

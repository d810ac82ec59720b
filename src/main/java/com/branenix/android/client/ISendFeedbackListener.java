/*
 * Callback after sending feedback, with the feedback and any exception.
 */
package com.branenix.android.client;

public interface ISendFeedbackListener
{
	void FeedbackSent(Feedback feedback, SobrioException exception);
}

/*
 * Callback after committing changes, with the object and any exception.
 */
package com.branenix.android.client;

public interface ICommitChangeListener
{
	void CommitChangeComplete(SobrioDomainObject object, SobrioException exception);
}

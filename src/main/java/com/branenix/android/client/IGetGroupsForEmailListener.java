/*
 * Callback delivering the groups found for an email, with any exception.
 */
package com.branenix.android.client;

import java.util.List;

public interface IGetGroupsForEmailListener
{
	void GetGroupsForEmailComplete(List<Group> groups, SobrioException exception);
}

/*
 * Callback after filling a user's groups, with the groups and exception.
 */
package com.branenix.android.client;

import java.util.List;

public interface IPopulateUserGroupsListener
{
	void PopulateUserGroupsComplete(User user, List<Group> groups, SobrioException exception);
}

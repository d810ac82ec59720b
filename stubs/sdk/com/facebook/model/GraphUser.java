// Stand-in for the Facebook SDK 3's GraphUser: the signed-in account as the Graph "me" request gives it.
package com.facebook.model;

/**
 * The SDK's GraphUser also extends GraphObject and has getName, getBirthday and more.
 */
public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();
}

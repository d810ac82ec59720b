/*
 * User roles, each paired with an integer code. fromInt maps a code back to its role, and toString
 * gives the role's name.
 */
package com.branenix.android.client;

public enum UserType {
	Unknown(-1), Admin(0), Dispatcher(1), User(2);
	
	private final int m_val;
	
	private UserType(int val){
		m_val = val;
	}
	
	public int val(){
		return m_val;
	}

	public String toString(){
		String ret = "Unknown";
		// Switches on the code rather than the constant, so -1 and any other value fall through to
		// "Unknown".
		switch (m_val){
			case 0:
				ret = "Admin";
				break;
			case 1:
				ret = "Dispatcher";
				break;
			case 2: 
				ret = "User";
				break;
			}
		return ret;
	}
	
	/**
	 * Any code outside 0 to 2, such as 7, maps to Unknown rather than failing.
	 */
	static UserType fromInt(int val){
		return 
			  val == Admin.m_val      ? Admin :
			  val == Dispatcher.m_val ? Dispatcher :
			  val == User.m_val       ? User :
			  					        Unknown;
	}
}

/*
 * Maps group kinds to the integers used in the data. The package-private fromInt turns a raw
 * integer back into a constant.
 */
package com.branenix.android.client;

public enum GroupType {
	/**
	 * The numbers in brackets are the values exchanged as integers, and Unknown is -1.
	 */
	Unknown(-1), Public(0), Private(1);
	
	private final int m_val;
	
	private GroupType(int val){
		m_val = val;
	}
	
	/**
	 * Any integer not listed above maps to Unknown instead of throwing.
	 */
	static GroupType fromInt(int val){
		// For example, 1 gives Private, 0 gives Public, and 2 or -5 both give Unknown.
		return 
			  val == Public.m_val  ? Public :
			  val == Private.m_val ? Private :
			  					     Unknown;
	}
}

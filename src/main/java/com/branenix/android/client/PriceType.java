/*
 * Maps ride price kinds to the integers used in the data. fromInt throws SobrioClientException for
 * any other value instead of returning a default.
 */
package com.branenix.android.client;

public enum PriceType {
	/**
	 * The numbers in brackets are the values exchanged as integers.
	 */
	PerPassenger(0), PerRide(1);
	
	private final int m_val;
	
	private PriceType(int val){
		m_val = val;
	}
	
	static PriceType fromInt(int val) throws SobrioClientException{
		if (val == PerPassenger.m_val)
			return PerPassenger;
		if (val == PerRide.m_val)
			return PerRide;
		throw new SobrioClientException("Unknown price type: " + val);
	}
}

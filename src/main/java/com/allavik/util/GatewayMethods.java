/*
 * Lists gateway method names and marks three of them, clientServiceCall, roamApiCall and
 * publishApplication, as taking special parameters.
 */
package com.allavik.util;

import java.util.HashSet;

/**
 * Gateway API method names 
 */
public enum GatewayMethods
{
	batchSubmit,
	clientServiceCall,
	downloadApplication,
	downloadResource,
	initiateSession,
	publishApplication,
	queryApplications,
	roamApiCall,
	initiateSession2;
	
	private static final HashSet<GatewayMethods> SPECIAL_PARAM_METHODS = new HashSet<GatewayMethods>();
	
	static
	{
		SPECIAL_PARAM_METHODS.add(clientServiceCall);
		SPECIAL_PARAM_METHODS.add(roamApiCall);
		SPECIAL_PARAM_METHODS.add(publishApplication);
	}
	
	public static boolean usesSpecialParameters(final String methodName)
	{
		// valueOf is case-sensitive, so instead of returning false it throws
		// IllegalArgumentException for a name that is not a constant and NullPointerException for
		// null.
		return SPECIAL_PARAM_METHODS.contains(GatewayMethods.valueOf(methodName));
	}
	
	public static boolean usesSpecialParameters(final GatewayMethods methodName)
	{
		return SPECIAL_PARAM_METHODS.contains(methodName);
	}
}

/*
 * Seven RoamAPI call operation names, usable through valueOf and name().
 */
package com.allavik.util;

/**
 * RoamAPI Call Methods  
 */
public enum RoamApiCallMethods
{
	signatureCapture,
	zipcodeToCityState,
	submitCcPayment,
	initiateRoamPaySession,
	submitCashSale,
	submitVoidSale,
	submitRefundSale;
}

package com.tallemex.tranair.payment;

/**
 * Defines the method of payment that was used while completing a job.
 */
public enum PaymentMethod {
	
	CASH,
	
	CREDIT,
	DEBIT,
	ACCOUNT,
	
	LOYALTY,
	
	COMP,
    ROAMPAY,
    
}

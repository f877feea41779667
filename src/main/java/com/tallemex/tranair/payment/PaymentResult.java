package com.tallemex.tranair.payment;

/**
 * The outcome of one payment attempt: how the job was paid, the processor's references and,
 * when it failed, why.
 */
public class PaymentResult {

	private PaymentMethod paymentMethod;
	/** Order, card, reference and auth are never null: the completion message, the payment
	 * screen and the receipt read them. */
	private String orderNo = "";
	private String cardNo = "";
	private String referenceNo = "";
	private String authorizationNo = "";
	private String errorMessage;
	/** 0 when nothing went wrong, 110 for a duplicate, negative for a local error. */
	private int errorCode;
	private boolean complete;

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo == null ? "" : orderNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo == null ? "" : cardNo;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo == null ? "" : referenceNo;
	}

	public String getAuthorizationNo() {
		return authorizationNo;
	}

	public void setAuthorizationNo(String authorizationNo) {
		this.authorizationNo = authorizationNo == null ? "" : authorizationNo;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}

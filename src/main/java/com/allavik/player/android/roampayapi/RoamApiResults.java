/*
 * Holds the outcome of one RoamPay API call as plain mutable fields, each read and written through
 * a getter and setter pair. getResults flattens every field into a single pipe-separated line of
 * name=value pairs, for logging or passing on as text.
 */
package com.allavik.player.android.roampayapi;

public class RoamApiResults {
    /**
     * Each string field starts empty rather than null, so getResults works before any setter runs;
     * the fields are package-private, so code in this package can also set them directly.
     */
    String clerkDisplay = "";
    String transactionId = "";
    String transactionDatetime = "";
    String amountUSD = "";
    String customerName = "";
    String error = "";
    String authCode = "";
    boolean success = false;
    /**
     * Starts true, unlike success, so a fresh result reports a valid session until told otherwise.
     */
    boolean isSessionValid = true;

    public boolean isSessionValid() {
        return isSessionValid;
    }

    public void setSessionValid(boolean isSessionValid) {
        this.isSessionValid = isSessionValid;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public void setClerkDisplay(String clerkDisplay) {
        this.clerkDisplay = clerkDisplay;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionDatetime() {
        return transactionDatetime;
    }

    public void setTransactionDatetime(String transactionDatetime) {
        this.transactionDatetime = transactionDatetime;
    }

    public String getAmountUSD() {
        return amountUSD;
    }

    public void setAmountUSD(String amountUSD) {
        this.amountUSD = amountUSD;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAuthCode(){
        return authCode;
    }

    public void setAuthCode(String authCode){
        this.authCode = authCode;
    }



    /**
     * Uses a fixed field order; with all defaults it yields
     * success=false|clerkDisplay=|transactionId=|transactionDatetime=|amountUSD=|customerName=|error=|authCode=|isSessionValid=true.
     * Setting any string field to null makes String.concat throw NullPointerException here.
     */
    public String getResults() {
        return "".concat("success=").concat(success ? "true" : "false")
                .concat("|clerkDisplay=").concat(clerkDisplay).concat("|transactionId=").concat(transactionId)
                .concat("|transactionDatetime=").concat(transactionDatetime)
                .concat("|amountUSD=").concat(amountUSD)
                .concat("|customerName=").concat(customerName)
                .concat("|error=").concat(error)
                .concat("|authCode=").concat(authCode)
                .concat("|isSessionValid=").concat(isSessionValid? "true" : "false");
    }
}

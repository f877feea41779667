/*
 * Holds a verbose flag, a timeout that starts at 30 and a gateway URL, each read and written
 * through synchronized accessors, plus a URL-encoding helper.
 */
package com.tallemex.tranair.payment;

import java.net.URLEncoder;

class Base {
    boolean verbose;
    int timeout;
    String url;

    public Base() {
        verbose = false;
        timeout = 30;
        url = "https://www.tpisoft.com/SmartPayments/Transact.asmx";
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setVerbose(boolean value) {
        verbose = value;
    }

    public synchronized boolean getVerbose() {
        return verbose;
    }

    public synchronized void setUrl(String value) {
        url = value;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int value) {
        timeout = value;
    }

    /**
     * Null becomes an empty string. Other values are form-encoded by the one-argument
     * URLEncoder.encode, which uses the platform default charset.
     */
    synchronized String urlEncode(String value) {
        if(value == null) { return ""; }
        return URLEncoder.encode(value);
    }
}

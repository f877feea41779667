/*
 * Builds a SendParcel from an existing one and adds an HTTP method index that HttpSender uses to
 * choose GET, POST or PUT.
 */
package com.tallemex.comm_system.android;

import com.tallemex.comm_system.SendParcel;

public class HttpSendParcel extends SendParcel
{
    
    private final int HttpMethod;
    
    public HttpSendParcel(SendParcel toSend, int HttpMethod)
    {
        super(toSend);
        this.HttpMethod = HttpMethod;
    }
    
    public int getMethod()
    {
        return HttpMethod;
    }
    

}

package com.allavik.player.android.roampayapi;

import com.allavik.util.Crypto;
import com.allavik.util.GatewayMethods;
import com.allavik.util.Nvp;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Sends the parameters to the gateway's roamApiCall method through the BinConRetriever base.
 */
public class RoamAPICall extends BinConRetriever {

    private List<Nvp> params;
    private String method = "";

    public RoamAPICall(int sId, String roamPayGatewayGlobalUrl, String sessionId, List<Nvp> params, NetworkResponseHandler nh, Crypto crypto) throws MalformedURLException {
        super(sId, GatewayMethods.roamApiCall, roamPayGatewayGlobalUrl, sessionId, params, nh, crypto);
        this.params = params;
    }


    @Override
    protected boolean shouldHash(String param) {
        // Parameter names containing an underscore are excluded from hashing; all others are
        // hashed.
        return param.indexOf("_") > -1 ? false : true;//underscore means do not hash
    }

    /**
     * Returns the name set through setApiMethodName when one is set; otherwise the value of the
     * first roamApiName parameter as a string, or an empty string when params is null or has no
     * such entry.
     */
    public String getApiMethodName() {
        if (method != null && !method.isEmpty()) {
            return method;
        }
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Nvp nvp = params.get(i);
                if (nvp.getName().equals("roamApiName")) {
                    Object valsObj = nvp.getValue();
                    return valsObj.toString();
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public void setApiMethodName(String method) {
        this.method = method;
    }
}

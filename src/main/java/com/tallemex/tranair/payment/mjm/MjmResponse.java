/*
 * Takes response XML in its constructor, which stores no fields.
 */
package com.tallemex.tranair.payment.mjm;

class MjmResponse {

    public MjmResponse(String responseXml) {

    }

}

// Stand-in for com.bbpos.swiper.Base64Coder of the BBPOS swiper SDK (not served by any
// repository): Base64 encoding of the encrypted track data.
package com.bbpos.swiper;

import android.util.Base64;

public final class Base64Coder {

    private Base64Coder() {
    }

    public static char[] encode(byte[] in) {
        return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
    }
}

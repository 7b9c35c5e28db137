/*
 * Stand-in for the platform: HMAC-SHA256 signatures as lower-case hex, by commons-codec.
 */
package kd.bos.login.utils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class ShaSignUtils {

    public static String HMACSHA256StrByKey(String value, String key) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(value);
    }
}

/*
 * Derives a tag password: the MD5 of the UTF-8 bytes of uid followed by key, passed through
 * Authen.ByteArrayToHexString and cut to its first eight characters.
 */
package com.galraria.nfctoolplug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SignUtils {

    /**
     * 标签的第二个密码: uid + key 的 MD5 的前 8 位十六进制
     */
    public static String getPwd(String uid, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((uid + key).getBytes(StandardCharsets.UTF_8));
            return Authen.ByteArrayToHexString(bytes).substring(0, 8);
        } catch (Exception e) {
            // Any checked failure of the digest lookup is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Converts byte arrays to lowercase hex and to standard or URL-safe base64, decodes URL-safe
 * base64 with or without padding, and computes an HMAC-SHA256 signature. safeBase64 relies on
 * removePadding to strip the encoder's line breaks and '=' padding. hmac_sha256_base64 passes its
 * digest through safeBase64, so signatures come out URL-safe and unpadded. Every encoder returns
 * null for null input.
 */
package com.belrazo.isdk.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private final static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String toHexString(byte[] nonce) {
        if(nonce == null) return null;

        final StringBuilder hexStringBuilder = new StringBuilder(nonce.length * 2);

        for (int zoom = 0; zoom < nonce.length; zoom++) {
            // Masking before the shift keeps the index in 0..15 despite sign extension; byte 0xFF
            // (-1) gives 0xF0>>>4 = 15 and then 0x0F = 15, producing "ff".
            hexStringBuilder.append(hexDigits[(nonce[zoom] & 0xf0) >>> 4]);
            hexStringBuilder.append(hexDigits[nonce[zoom] & 0x0f]);
        }

        return hexStringBuilder.toString();
    }

    public static String base64(byte[] nonce) {
        if(nonce == null) return null;

        return Base64.encodeToString(nonce, Base64.DEFAULT);
    }

    public static String safeBase64(byte[] nonce) {
        if(nonce == null) return null;

        String b64 = Base64.encodeToString(nonce, Base64.URL_SAFE);
        return removePadding(b64);
    }

    // Maps a URL-safe base64 character to its 6-bit value; unknown characters map to 0
    private static byte decodeBase64Char(byte value) {
        // The ranges follow ASCII: 'A'-'Z' give 0-25, 'a'-'z' give 26-51, '0'-'9' give 52-61, '-'
        // (45) gives 62 and '_' (95) gives 63.
        if (value >= 65 && value <= 90) {
            return (byte)(value - 65);
        } else if (value >= 97 && value <= 122) {
            return (byte)(value + 26 - 97);
        } else if (value >= 48 && value <= 57) {
            return (byte)(value + 52 - 48);
        } else if (value != 45) {
            return (byte)(value != 95 ? 0 : 63);
        } else {
            return 62;
        }
    }

    public static byte[] modifiedBase64Decode(String str) {
        // remove '='
        int pos = str.trim().length();
        while(str.endsWith("=")) {
            str = str.substring(0, str.length() - 1);
        }

        byte[] b4 = new byte[4];
        pos = str.length();
        int i = 0;
        byte[] b = str.getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Each full 4-character group yields 3 bytes, a trailing 2 or 3 characters yield 1 or 2
        // bytes, and a lone trailing character is dropped. For "QQ" both characters map to 16, so
        // (16<<2)|(16>>>4) = 65 is the single output byte.
        while(pos >= 2) {
            b4[0] = decodeBase64Char(b[i]);
            b4[1] = decodeBase64Char(b[i+1]);
            bos.write( (byte) (b4[0] << 2 | b4[1] >>> 4));
            if(pos < 3) break;

            b4[2] = decodeBase64Char(b[i+2]);
            bos.write( (byte) (b4[1] << 4 | b4[2] >>> 2));
            if(pos < 4) break;

            b4[3] = decodeBase64Char(b[i+3]);
            bos.write( (byte) (b4[2] << 6 | b4[3] & 255));

            pos -= 4;
            i += 4;
        }

        return bos.toByteArray();
    }

    public static String removePadding(String b64) {
        if(TextUtils.isEmpty(b64))
            return b64;

        // Newlines must go first: the encoder output ends with a line break, so the '=' check
        // would fail otherwise. All trailing '=' characters are removed.
        b64 = b64.replace("\n", "");
        while(b64.endsWith("=")) {
            b64 = b64.substring(0, b64.length() - 1);
        }

        return b64;
    }

    static public String hmac_sha256_base64(String data, String key) {
        String hmacSha1 = null;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            // A 32-byte digest becomes 43 characters once safeBase64 drops the single '=' pad. If
            // the algorithm is missing or the key is rejected, a warning is logged and null is
            // returned.
            hmacSha1 = safeBase64(mac.doFinal(data.getBytes()));


        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Log.w("CryptoUtil", e.getMessage());
        }
        return hmacSha1;
    }
}

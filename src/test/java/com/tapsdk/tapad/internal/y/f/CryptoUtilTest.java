/*
 * Checks CryptoUtil round trips. Text and raw bytes encrypted under one 16-character key decrypt
 * back to the same bytes. A request body reads back as its UTF-8 text and parses into a message
 * that reserializes to the same bytes. Decrypting with a different key throws BadPaddingException.
 */
package com.tapsdk.tapad.internal.y.f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    private static final String KEY = "0123456789abcdef";

    @Test
    public void textAndBytesDecryptToWhatWasEncrypted() throws Exception {
        String text = "ad request 广告";
        // The expected bytes come from text.getBytes(), so the mixed ASCII and non-ASCII text must
        // come back byte for byte.
        assertArrayEquals(text.getBytes(), CryptoUtil.decryptBytes(CryptoUtil.encryptText(text, KEY), KEY));
        // Includes 0 and 0xff, so bytes outside the printable range must survive the round trip.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 16};
        assertArrayEquals(bytes, CryptoUtil.decryptBytes(CryptoUtil.encryptBytes(bytes, KEY), KEY));
    }

    @Test
    public void requestBodyIsReadAsTextAndParsedAsAdRequest() throws Exception {
        // Protobuf wire bytes: tag 0x0a is field 1, length-delimited, with length 2 and the bytes
        // "id". Parsing and calling toByteArray must give these four bytes back unchanged.
        byte[] wire = {0x0a, 0x02, 'i', 'd'};
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf"), wire);
        assertEquals(new String(wire, StandardCharsets.UTF_8), CryptoUtil.readRequestBody(body));
        assertArrayEquals(wire, CryptoUtil.parseRequestBody(body).toByteArray());
    }

    @Test(expected = BadPaddingException.class)
    public void decryptingWithAnotherKeyFails() throws Exception {
        CryptoUtil.decryptBytes(CryptoUtil.encryptText("secret", KEY), "fedcba9876543210");
    }
}

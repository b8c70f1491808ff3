/*
 * Static helpers for two jobs: turning an OkHttp request body into an AdRequest protobuf or a
 * UTF-8 string, and AES/CBC/PKCS5Padding encryption and decryption with a key taken from a
 * string's bytes. Ciphertext is carried as text through ByteCodec. Both directions build the
 * cipher the same way, so output from encryptBytes or encryptText decrypts with decryptBytes only
 * when given the identical key string.
 */
package com.tapsdk.tapad.internal.y.f;

import com.tapsdk.tapad.internal.y.ByteCodec;
import com.tapsdk.tapad.model.entities.RequestProtos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.RequestBody;

import okio.Buffer;

public class CryptoUtil {

    public static RequestProtos.AdRequest parseRequestBody(RequestBody requestBody) throws IOException {
        // The body is written into an in-memory okio Buffer and parsed from its stream; bytes that
        // are not a serialized AdRequest make parseFrom throw an IOException.
        Buffer sink = new Buffer();
        requestBody.writeTo(sink);
        return RequestProtos.AdRequest.parseFrom(sink.inputStream());
    }


    /**
     * 以 String 加密结果返回
     */
    public static String encryptBytes(byte[] content, String encryptKey)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The key string's bytes in the platform default charset are the raw AES key, so they must
        // be 16, 24 or 32 bytes long or cipher.init throws InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is cut to exactly 16 bytes because AES-CBC needs a 16-byte IV even when the key
        // is 24 or 32 bytes long.
        byte[] iv = Arrays.copyOfRange(encryptKey.getBytes(), 0, 16);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of content encrypt to 32 bytes
        // before ByteCodec turns them into text.
        byte[] bytes = cipher.doFinal(content);
        return ByteCodec.getInstance().encode(bytes);
    }

    /**
     * 以 byte[] 返回解密结果
     */
    public static byte[] decryptBytes(String content, String encryptKey) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");

        byte[] iv = Arrays.copyOfRange(encryptKey.getBytes(), 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // ByteCodec.decode must reverse the encode used when encrypting; a wrong key or altered
        // text can surface as BadPaddingException from doFinal.
        return cipher.doFinal(ByteCodec.getInstance().decode(content));
    }

    /*
     * IV 取 key 的前 16 字节
     */
    public static String encryptText(String content, String encryptKey) throws Exception {

        SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = Arrays.copyOfRange(encryptKey.getBytes(), 0, 16);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // getBytes uses the platform default charset, and callers of decryptBytes need that same
        // charset to turn the result back into text.
        byte[] byteContent = content.getBytes();

        byte[] bytes = cipher.doFinal(byteContent);

        return ByteCodec.getInstance().encode(bytes);
    }



    public static String readRequestBody(RequestBody requestBody) throws IOException {
        Buffer sink = new Buffer();
        requestBody.writeTo(sink);
        // Reads every byte the body writes as a single UTF-8 string.
        return sink.readUtf8();
    }

}

package com.evlalor.chatapp.util;

import android.content.Context;
import android.util.Base64;

import com.evlalor.chatapp.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's key from its resources, so every user of the app reads the others'
 * messages. Each message gets its own random IV, which goes in front of the ciphertext; the
 * whole is Base64 text.
 */
public class EncryptUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static EncryptUtil instance;

    private final SecretKeySpec key;

    private EncryptUtil(Context context) {
        key = new SecretKeySpec(context.getString(R.string.encrypt_key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static synchronized EncryptUtil getInstance(Context context) {
        if (instance == null) instance = new EncryptUtil(context);
        return instance;
    }

    public String encryptMsg(String text) {
        try {
            byte[] message = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(message);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(message));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            message = Arrays.copyOf(message, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, message, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives back the text that encryptMsg was given; text that encryptMsg did not make comes back
     * as it is.
     */
    public String decryptMsg(String encrypted) {
        try {
            byte[] message = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, IV_LENGTH));
            return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return encrypted;
        }
    }
}

package com.obvavik.base.mfa.core;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Authenticator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The confidential data of authenticators (secret, address, phone number or codes), stored
 * encrypted (AES-GCM) with a key kept apart from the database in <code>WEB-INF/state/mfa.key</code>,
 * made when first needed.
 */
public final class ConfidentialData {

  /** The key file, relative to the web application. */
  static final String KEY_FILE = "WEB-INF/state/mfa.key";

  private static final SecureRandom RANDOM = new SecureRandom();

  private ConfidentialData() {
  }

  /**
   * Stores the data in the authenticator, encrypted.
   *
   * @param authenticator The authenticator
   * @param data          The data in plain text
   */
  public static void setData(Authenticator authenticator, String data) {
    try {
      // A fresh 12-byte IV for every value. GCM must never reuse an IV with the same key.
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // true: the key file is made if missing, so the first value stored creates the key.
      cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      // Stored as IV, then ciphertext with its 16-byte tag, in Base64. E.g. a 10-byte value takes
      // 12 + 10 + 16 = 38 bytes, which is 52 Base64 characters.
      byte[] stored = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, stored, 0, iv.length);
      System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
      authenticator.setData(Base64.getEncoder().encodeToString(stored));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encrypt the authenticator data", ex);
    }
  }

  /**
   * @param authenticator The authenticator
   * @return Its data in plain text, <code>null</code> if it has none
   * @throws IllegalStateException If the data cannot be decrypted (other key, or not encrypted)
   */
  public static String getData(Authenticator authenticator) {
    String stored = authenticator.getData();
    if (stored == null) return null;
    try {
      // Bad Base64, or data shorter than 12 bytes, throws IllegalArgumentException and is reported
      // like a decryption failure.
      byte[] data = Base64.getDecoder().decode(stored);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The first 12 bytes are the IV; the rest are ciphertext and tag. A tag mismatch (other key
      // or altered data) makes doFinal fail.
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new IllegalStateException("Unable to decrypt the data of "+authenticator, ex);
    }
  }

  /**
   * Synchronized so two threads cannot both find the file missing and write different keys,
   * leaving data the surviving key cannot decrypt. The file is read on every call.
   */
  private static synchronized SecretKeySpec key(boolean create) {
    String webapp = Settings.getContextPath();
    if (webapp == null) throw new IllegalStateException("Settings not initialised");
    File f = new File(webapp, KEY_FILE);
    try {
      if (!f.exists()) {
        // Reading never creates a key, since a new key could not decrypt data stored with the lost
        // one.
        if (!create) throw new IllegalStateException("The authenticator key is missing: "+KEY_FILE);
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
      }
      // Trimmed, so a trailing newline in the file does not change the key.
      return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(f.toPath()).trim()), "AES");
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}

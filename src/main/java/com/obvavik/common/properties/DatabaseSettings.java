package com.obvavik.common.properties;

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
 * The database settings ({@link SettingsFile#DATABASE}): DBDriver, DBURL, DatabaseType, HostName,
 * DatabaseName, LoginName and the login password.
 *
 * <p>The password is stored encrypted (AES-GCM) as <code>EncryptedPassword</code>, with a key kept
 * apart from the settings in <code>WEB-INF/state/database.key</code>. A <code>LoginPassword</code>
 * entry is a password in plain text, which the start encrypts.
 */
public final class DatabaseSettings {

  /** The setting holding the encrypted password. */
  static final String ENCRYPTED_PASSWORD = "EncryptedPassword";

  /** The key file, relative to the web application. */
  static final String KEY_FILE = "WEB-INF/state/database.key";

  private DatabaseSettings() {
  }

  /**
   * @param name The name of the setting
   * @return The value, or <code>null</code>
   */
  public static String get(String name) {
    return Settings.get(SettingsFile.DATABASE, name);
  }

  /**
   * @param name The name of the setting
   * @param def  The value if the setting is missing
   * @return The value, or the default
   */
  public static String getString(String name, String def) {
    String value = get(name);
    return value == null ? def : value;
  }

  /**
   * @return The login password: the encrypted one, or else the plain text <code>LoginPassword</code>;
   *         <code>null</code> if there is none
   */
  public static String getPassword() {
    String encrypted = get(ENCRYPTED_PASSWORD);
    // Without an encrypted entry the plain text LoginPassword is returned as it stands, so a
    // settings file not yet converted can still connect.
    if (encrypted == null) return get("LoginPassword");
    try {
      // The stored value is Base64 of the 12-byte IV followed by the ciphertext and its 128-bit
      // tag, the layout setPassword writes.
      byte[] data = Base64.getDecoder().decode(encrypted);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Reading never creates a key, since a new key could not decrypt a stored value; a missing
      // key file fails here.
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      // Bad Base64 (IllegalArgumentException), a wrong key or a failed tag check all end here.
      throw new IllegalStateException("Unable to decrypt the database password", ex);
    }
  }

  /**
   * Sets the login password, encrypted, in memory: {@link Settings#save(SettingsFile)} writes it.
   *
   * @param password The password in plain text
   */
  public static void setPassword(String password) {
    try {
      // A fresh random IV for every encryption, as GCM must not reuse an IV with the same key.
      byte[] iv = new byte[12];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
      // IV then ciphertext: a 10-byte password gives 12 + 10 + 16 = 38 bytes, 52 Base64
      // characters.
      byte[] data = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, data, 0, iv.length);
      System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
      Settings.set(SettingsFile.DATABASE, ENCRYPTED_PASSWORD, Base64.getEncoder().encodeToString(data));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encrypt the database password", ex);
    }
  }

  /**
   * @param create Whether to create the key if there is none
   * @return The key of the password
   */
  private static synchronized SecretKeySpec key(boolean create) {
    // Synchronized, so two first calls cannot each write a different key.
    File f = new File(Settings.getContextPath(), KEY_FILE);
    try {
      if (!f.exists()) {
        if (!create) throw new IllegalStateException("The database password key is missing: "+KEY_FILE);
        // 32 random bytes make an AES-256 key, stored as Base64 text.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
      }
      // The trim allows a trailing newline, as from editing the file by hand.
      return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(f.toPath()).trim()), "AES");
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}

package com.obvavik.base.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who is logged in and how: passwords, logins and sessions, the tokens of the members, and the
 * licence date.
 *
 * <p>A member logged in has the session attributes {@value #MEMBER_ID_ATTRIBUTE} (the id) and
 * {@value #USERNAME_ATTRIBUTE}. A request can also be made for a member with a user token (see
 * {@link #getUserToken(HttpServletRequest)}) in an "Authorization: Bearer" header, or come back
 * with the remember-me cookie, which logs the member in again.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** The session attribute holding the id of the member logged in. */
  public static final String MEMBER_ID_ATTRIBUTE = "ps-memberid";

  /** The session attribute holding the username of the member logged in. */
  public static final String USERNAME_ATTRIBUTE = "ps-username";

  private static final String ARCHIVED_ATTRIBUTE = "ps-archived-groups";

  private static final String USER_TOKEN_ATTRIBUTE = "ps-usertoken";

  private static final String REMEMBER_ME_COOKIE = "obvavik-remember";

  private static final int REMEMBER_ME_DAYS = 30;

  /** Encoded passwords: 's', the salt (10 bytes) and the PBKDF2 hash (32 bytes) in base 64: 58 characters. */
  private static final int PASSWORD_LENGTH = 58;

  /**
   * 10 bytes in base 64 without padding take 14 characters. The 32-byte hash takes 43, so 1 + 14 +
   * 43 = 58.
   */
  private static final int SALT_CHARS = 14;

  /**
   * The iteration count is not stored in the encoded password. Changing it stops every stored
   * password from matching.
   */
  private static final int ITERATIONS = 100_000;

  private static final SecureRandom RANDOM = new SecureRandom();

  /** The user tokens: member id by token, forgotten when not used for a day. */
  private static final Cache<String, Long> USER_TOKENS = Caffeine.newBuilder()
      .expireAfterAccess(Duration.ofDays(1)).maximumSize(100_000).build();

  /**
   * Minimum length 8 by default, in use until loadPasswordConfig runs.
   */
  private static volatile PasswordConfig passwordConfig = new PasswordConfig();

  /**
   * Built on first use. Pass reload = true to read the settings again.
   */
  private static volatile IdentityConfig identityConfig;

  /**
   * Read or made on first use by signingKey().
   */
  private static volatile byte[] signingKey;

  private SecurityUtils() {
  }

  // Licence
  // ----------------------------------------------------------------------------------------------

  /**
   * Compares the global setting <code>licenseExpires</code> (a date, yyyy-MM-dd) with today.
   *
   * @return <code>true</code> if that date is past or is not a date; <code>false</code> if it is
   *         today or later, or not set.
   */
  public static boolean isLicenseExpired() {
    String expires = GlobalSettings.getString("licenseExpires", "").trim();
    if (expires.isEmpty()) return false;
    try {
      // Only the first ten characters are parsed, so "2030-01-31T00:00" reads as that date. The
      // expiry day itself is not yet expired.
      return LocalDate.parse(expires.length() > 10 ? expires.substring(0, 10) : expires).isBefore(LocalDate.now());
    } catch (DateTimeParseException ex) {
      // A value that is not a date counts as expired.
      return true;
    }
  }

  // Passwords
  // ----------------------------------------------------------------------------------------------

  /**
   * Loads the password configuration: the global setting <code>passwordMinimumLength</code> (8 by
   * default).
   */
  public static void loadPasswordConfig() {
    passwordConfig = new PasswordConfig(GlobalSettings.getInt("passwordMinimumLength", 8));
  }

  /**
   * @return The password configuration loaded.
   */
  public static PasswordConfig getPasswordConfig() {
    return passwordConfig;
  }

  /**
   * @param password The password.
   * @param level    A level, such as "MEDIUM" or "STRONG".
   * @return Whether the password is at least that strong.
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    // The volatile field is read once, so the meter and the level use the same configuration even
    // if it is reloaded meanwhile.
    PasswordConfig config = passwordConfig;
    return new PasswordMeter(config).score(password) >= config.getScore(level);
  }

  /**
   * Encodes a password to store it: 's', a random salt and a PBKDF2 (HMAC-SHA256) hash of the
   * password with it, 58 characters.
   *
   * @param password The password.
   * @return The encoded password.
   * @throws FoundationException If the hash cannot be computed.
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    // A fresh salt for each call, so the same password encodes differently every time.
    byte[] salt = new byte[10];
    RANDOM.nextBytes(salt);
    Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
    try {
      // Unpadded base 64 keeps both parts at fixed lengths (14 and 43), which matches() relies on.
      return 's' + b64.encodeToString(salt) + b64.encodeToString(hash(password, salt));
    } catch (GeneralSecurityException ex) {
      throw new FoundationException("Unable to encode password", ex);
    }
  }

  /**
   * Checks a username (or email) and password. Failures are counted: after too many, the account
   * is locked for a while (see {@link AccountLockout}).
   *
   * @param db          The database.
   * @param credentials The username or email, and the password.
   * @param remoteIP    The address of the client, for the log.
   * @return Whether the password is the member's.
   * @throws DatabaseException      If the member cannot be read.
   * @throws LockedAccountException If the account is locked.
   */
  public static boolean checkPassword(Database db, String[] credentials, String remoteIP)
      throws DatabaseException, LockedAccountException {
    String login = credentials[0];
    // A null name or password fails without being counted.
    if (login == null || credentials[1] == null) return false;
    // A locked account is refused even with the right password, and that attempt is not counted.
    if (AccountLockout.isLoginLocked(login)) {
      LOGGER.warn("Login to locked account {} from {}", login, remoteIP);
      throw new LockedAccountException(login);
    }
    Member member = findMember(db, login);
    if (member != null && matches(credentials[1], member.getPassword())) {
      // Only the count of the string used is cleared. Failures under the member's other name
      // remain.
      AccountLockout.unlockLogin(login);
      return true;
    }
    // Unknown names are counted too, so a name with no member can also be locked.
    AccountLockout.badLogin(login);
    LOGGER.warn("Failed login for {} from {}", login, remoteIP);
    return false;
  }

  /**
   * @param username A username.
   * @return Whether it is an API account (global setting <code>apiAccounts</code>, usernames
   *         separated by commas), whose password cannot be reset.
   */
  public static boolean checkApiAccount(String username) {
    if (username == null) return false;
    for (String account : GlobalSettings.getString("apiAccounts", "").split(",")) {
      // Entries are trimmed and compared without case.
      if (account.trim().equalsIgnoreCase(username)) return true;
    }
    return false;
  }

  private static boolean matches(String password, String encoded) {
    // Anything not shaped like encodeAndSaltPassword's output never matches.
    if (encoded == null || encoded.length() != PASSWORD_LENGTH || encoded.charAt(0) != 's') return false;
    try {
      // Characters 1 to 14 are the salt, and the remaining 43 are the hash.
      byte[] salt = Base64.getDecoder().decode(encoded.substring(1, 1 + SALT_CHARS));
      byte[] expected = Base64.getDecoder().decode(encoded.substring(1 + SALT_CHARS));
      // The comparison time does not depend on where the bytes differ.
      return MessageDigest.isEqual(expected, hash(password, salt));
    } catch (IllegalArgumentException | GeneralSecurityException ex) {
      // Malformed base 64 counts as a wrong password rather than an error.
      return false;
    }
  }

  private static byte[] hash(String password, byte[] salt) throws GeneralSecurityException {
    // 256 bits gives the 32-byte hash that the stored length assumes.
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } finally {
      // Clears the spec's copy of the password, whether or not hashing succeeded.
      spec.clearPassword();
    }
  }

  private static Member findMember(Database db, String login) throws DatabaseException {
    Member member = DatabaseQuery.getMemberByUsername(db, login);
    // A username match wins. Email is tried only when an '@' follows at least one character.
    if (member == null && login.indexOf('@') > 0) member = DatabaseQuery.getMemberByEmail(db, login);
    return member;
  }

  // Sessions
  // ----------------------------------------------------------------------------------------------

  /**
   * Logs a member in, in the session of the request.
   *
   * @param db       The database.
   * @param username The username (or email) of the member.
   * @param req      The request.
   * @throws DatabaseException If the member cannot be read.
   */
  public static void login(Database db, String username, HttpServletRequest req) throws DatabaseException {
    login(db, username, req, false);
  }

  /**
   * Logs a member in, in the session of the request: sets the session attributes and the username
   * of the "Login" web transaction.
   *
   * @param db       The database.
   * @param username The username (or email) of the member.
   * @param req      The request.
   * @param renew    Whether to give the session a new id, so that an id known before the login
   *                 is of no use after it.
   * @throws DatabaseException If the member cannot be read.
   */
  public static void login(Database db, String username, HttpServletRequest req, boolean renew) throws DatabaseException {
    Member member = username == null ? null : findMember(db, username);
    if (member == null) {
      LOGGER.warn("Unable to log in unknown member {}", username);
      return;
    }
    // changeSessionId needs an existing session, so one is created first. The same session object
    // keeps its attributes under the new id.
    HttpSession session = req.getSession(true);
    if (renew) req.changeSessionId();
    startSession(session, member.getId(), member.getUsername());
    // Makes the member's details be read again after the login.
    new UserDetailsManager().remove(member.getId());
    LOGGER.info("Member {} logged in from {}", member.getUsername(), getRemoteIP(req));
  }

  @SuppressWarnings("unchecked")
  private static void startSession(HttpSession session, Long memberId, String username) {
    session.setAttribute(MEMBER_ID_ATTRIBUTE, memberId);
    session.setAttribute(USERNAME_ATTRIBUTE, username);
    new WebTransaction(session, "Login", false);
    Object login = session.getAttribute(WebTransaction.class.getName() + ".Login");
    // The username is added only when the "Login" attribute holds a map.
    if (login instanceof Map<?, ?> values) ((Map<String, Object>) values).put("login-username", username);
  }

  /**
   * Logs out: ends the session, its user token and the remember-me cookie.
   *
   * @param db  The database.
   * @param req The request.
   * @param res The response, which deletes the remember-me cookie.
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    // The cookie is removed even without a session. Its path must match the one it was set with.
    Cookies.removeCookie(res, REMEMBER_ME_COOKIE, cookiePath(req));
    HttpSession session = req.getSession(false);
    if (session == null) return;
    Long memberId = getSessionMemberId(session);
    try {
      // The user token is ended before the session, so it stops working as a bearer token at
      // logout. An invalidated session throws here.
      if (session.getAttribute(USER_TOKEN_ATTRIBUTE) instanceof String token) USER_TOKENS.invalidate(token);
      session.invalidate();
    } catch (IllegalStateException ex) {
      // already invalidated
    }
    // The id was read before invalidation, since attributes cannot be read afterwards.
    if (memberId != null) new UserDetailsManager().remove(memberId);
  }

  /**
   * Sends the remember-me cookie, with which the member is logged in again for thirty days.
   *
   * @param db  The database.
   * @param req The request.
   * @param res The response.
   * @param mem The member.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member mem) {
    // The expiry is in the signed payload, so a cookie kept beyond its max-age is still refused.
    long expires = System.currentTimeMillis() + Duration.ofDays(REMEMBER_ME_DAYS).toMillis();
    // The payload is "id\nusername\nexpires". rememberedMember() expects exactly these three
    // lines.
    String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
        (mem.getId() + "\n" + mem.getUsername() + "\n" + expires).getBytes(StandardCharsets.UTF_8));
    // URL-safe base 64 has no '.', so the first dot separates the payload from its signature.
    Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, payload + '.' + sign(payload));
    cookie.setPath(cookiePath(req));
    // Thirty days is 2,592,000 seconds, which fits an int.
    cookie.setMaxAge((int) Duration.ofDays(REMEMBER_ME_DAYS).toSeconds());
    cookie.setHttpOnly(true);
    // The cookie is marked Secure only when it is set over HTTPS.
    cookie.setSecure(req.isSecure());
    res.addCookie(cookie);
  }

  /**
   * Makes the details of the member logged in be read again.
   *
   * @param req The request.
   */
  public static void updateUserDetails(HttpServletRequest req) {
    Long memberId = getSessionMemberId(req.getSession(false));
    if (memberId != null) new UserDetailsManager().remove(memberId);
  }

  /**
   * @param archived Whether the member wants the archived groups.
   * @param session  The session.
   */
  public static void setArchivedGroups(boolean archived, HttpSession session) {
    session.setAttribute(ARCHIVED_ATTRIBUTE, Boolean.valueOf(archived));
  }

  /**
   * @param session The session, may be <code>null</code>.
   * @return Whether the member wants the archived groups.
   */
  public static boolean isArchivedGroups(HttpSession session) {
    try {
      return session != null && Boolean.TRUE.equals(session.getAttribute(ARCHIVED_ATTRIBUTE));
    } catch (IllegalStateException ex) {
      // An invalidated session throws. It counts as no preference.
      return false;
    }
  }

  /**
   * @param session The session, may be <code>null</code>.
   * @return The id of the member logged in the session, or <code>null</code>.
   */
  public static Long getSessionMemberId(HttpSession session) {
    try {
      // Only a Long attribute counts as a member id. An invalidated session gives null.
      return session != null && session.getAttribute(MEMBER_ID_ATTRIBUTE) instanceof Long id ? id : null;
    } catch (IllegalStateException ex) {
      return null;
    }
  }

  /**
   * Returns the member who made the request: the member logged in the session, or else the member
   * of the user token sent as "Authorization: Bearer", or else the member of a valid remember-me
   * cookie, who is then logged in the session again.
   *
   * @param req The request.
   * @return The id of the member, or <code>null</code> for nobody.
   */
  public static Long getAuthenticatedMemberId(HttpServletRequest req) {
    Long memberId = getSessionMemberId(req.getSession(false));
    if (memberId != null) return memberId;
    String bearer = bearerToken(req);
    // When a bearer header is present it alone decides. An unknown token gives null, with no
    // cookie fallback.
    if (bearer != null) return USER_TOKENS.getIfPresent(bearer);
    // This may create a session and log the member in again.
    return rememberedMember(req);
  }

  /**
   * @return The details of someone not logged in: a member of no group.
   */
  public static UserDetails getDefaultUserDetails() {
    return new UserDetails.Builder().build();
  }

  /**
   * Returns the user token of the member who made the request: a secret with which the tasks run
   * for the member (the publisher, for example) call this server as the member, in an
   * "Authorization: Bearer" header. The token of a session ends with it.
   *
   * @param req The request.
   * @return The token, or <code>null</code> if nobody is logged in.
   */
  public static String getUserToken(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    Long memberId = getSessionMemberId(session);
    if (memberId == null) {
      String bearer = bearerToken(req);
      // Without a session, a bearer token is returned only while it is still known.
      return bearer != null && USER_TOKENS.getIfPresent(bearer) != null ? bearer : null;
    }
    // Locking the session object keeps concurrent requests on it from each making a token.
    synchronized (session) {
      Object token = session.getAttribute(USER_TOKEN_ATTRIBUTE);
      // The session's token is reused only while it is still cached for the same member. Otherwise
      // a new one is made.
      if (token instanceof String t && memberId.equals(USER_TOKENS.getIfPresent(t))) return t;
      // 24 bytes give exactly 32 characters of unpadded base 64.
      byte[] random = new byte[24];
      RANDOM.nextBytes(random);
      String t = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
      USER_TOKENS.put(t, memberId);
      session.setAttribute(USER_TOKEN_ATTRIBUTE, t);
      return t;
    }
  }

  /**
   * @param req The request.
   * @return The id of the session the publisher works in: the HTTP session of the request, or the
   *         parameter "sessionid" for a request not made over HTTP.
   */
  public static String getPublisherSessionID(GeneratorRequest req) {
    HttpServletRequest http = req.getHttpServletRequest();
    // Creates an HTTP session if the request has none.
    return http != null ? http.getSession(true).getId() : req.getParameter("sessionid");
  }

  /**
   * @param req The request.
   * @return The address of the client: the first address of the "X-Forwarded-For" header when
   *         the request comes through a proxy on this machine or network, else the remote address.
   */
  public static String getRemoteIP(HttpServletRequest req) {
    String remote = req.getRemoteAddr();
    String forwarded = req.getHeader("X-Forwarded-For");
    if (forwarded == null || forwarded.isBlank() || remote == null) return remote;
    try {
      InetAddress proxy = InetAddress.getByName(remote);
      if (proxy.isLoopbackAddress() || proxy.isSiteLocalAddress()) return forwarded.split(",")[0].trim();
    } catch (UnknownHostException ex) {
      // not an address
    }
    return remote;
  }

  /**
   * @param req The request of the upload.
   * @return Whether uploaded files are scanned for malware (global setting <code>malwareScan</code>).
   */
  public static boolean isMalwareScan(HttpServletRequest req) {
    return GlobalSettings.getBoolean("malwareScan", false);
  }

  /**
   * @return The identity configuration.
   */
  public static IdentityConfig getIdentityConfig() {
    return getIdentityConfig(false);
  }

  /**
   * @param reload Whether to read it again from the settings.
   * @return The identity configuration.
   */
  public static IdentityConfig getIdentityConfig(boolean reload) {
    IdentityConfig config = identityConfig;
    // Two threads may each build one. Both read the same settings, and the last write is kept.
    if (config == null || reload) {
      config = new IdentityConfig();
      identityConfig = config;
    }
    return config;
  }

  /**
   * Signs data with the key of this server (HMAC-SHA256): the global setting
   * <code>securityKey</code>, made and saved on first use.
   *
   * @param data The data.
   * @return The signature in URL-safe base 64.
   */
  static String sign(String data) {
    try {
      // A Mac instance is not thread-safe, so each call gets its own.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(signingKey(), "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      // Every Java platform must provide HmacSHA256.
      throw new IllegalStateException("HMAC-SHA256 is not available", ex);
    }
  }

  /**
   * Synchronized so that only one key is made and saved.
   */
  private static synchronized byte[] signingKey() {
    if (signingKey == null) {
      String saved = GlobalSettings.get("securityKey");
      if (saved != null && !saved.isBlank()) {
        signingKey = Base64.getDecoder().decode(saved.trim());
      } else {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        // The key is kept for this run even if the save fails. Changing the saved key ends all
        // remember-me cookies and anti-CSRF tokens.
        Settings.set(SettingsFile.GLOBAL, "securityKey", Base64.getEncoder().encodeToString(key));
        try {
          Settings.save(SettingsFile.GLOBAL);
        } catch (RuntimeException ex) {
          LOGGER.warn("Unable to save the security key: signed tokens end with this run", ex);
        }
        signingKey = key;
      }
    }
    return signingKey;
  }

  private static String bearerToken(HttpServletRequest req) {
    String authorization = req.getHeader("Authorization");
    // The "Bearer " prefix is matched with case, and its 7 characters are cut off.
    return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
  }

  private static Long rememberedMember(HttpServletRequest req) {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      // Only the first cookie with this name is examined. An invalid one ends the search.
      if (!REMEMBER_ME_COOKIE.equals(cookie.getName())) continue;
      String value = cookie.getValue();
      int dot = value == null ? -1 : value.indexOf('.');
      // The signature is checked before anything in the payload is decoded or trusted.
      if (dot < 0 || !MessageDigest.isEqual(sign(value.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
          value.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) return null;
      try {
        String[] parts = new String(Base64.getUrlDecoder().decode(value.substring(0, dot)), StandardCharsets.UTF_8).split("\n");
        // An unparsable number throws NumberFormatException, an IllegalArgumentException caught
        // below.
        if (parts.length != 3 || Long.parseLong(parts[2]) < System.currentTimeMillis()) return null;
        Long memberId = Long.valueOf(parts[0]);
        HttpSession session = req.getSession(true);
        // A new session id, as in login(), so an id known beforehand is of no use afterwards.
        req.changeSessionId();
        startSession(session, memberId, parts[1]);
        return memberId;
      } catch (IllegalArgumentException ex) {
        return null;
      }
    }
    return null;
  }

  private static String cookiePath(HttpServletRequest req) {
    String path = req.getContextPath();
    // A root context path is empty, and cookies need "/" there.
    return path == null || path.isEmpty() ? "/" : path;
  }

}

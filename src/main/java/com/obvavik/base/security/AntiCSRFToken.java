package com.obvavik.base.security;

/**
 * The anti-CSRF token of a session: a keyed hash of the session id, so that a page can send it back
 * with its requests and a request from another site, which cannot know it, can be refused
 * (see {@link CSRF#validateAntiCSRFToken(javax.servlet.http.HttpServletRequest)}).
 */
public final class AntiCSRFToken {

  private AntiCSRFToken() {
  }

  /**
   * @param sessionId The id of the session.
   * @return The anti-CSRF token of that session, always the same for the same session.
   */
  public static String generateToken(String sessionId) {
    // The prefix keeps this signature distinct from other values signed with the same server key.
    return SecurityUtils.sign("anti-csrf:" + sessionId);
  }

}

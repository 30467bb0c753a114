package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An OpenID Connect ID token (OpenID Connect Core section 2): a signed JSON Web Token in the
 * compact form, <code>header.payload.signature</code>, each part in base64url without padding.
 */
public final class IDToken {

  private final String token;

  private IDToken(String token) {
    this.token = token;
  }

  /** @return The token in the compact form. */
  public String token() {
    return this.token;
  }

  /** Builds an ID token on a claim set, which it completes. */
  public static final class Builder {

    private final JWTClaimSet claims;

    /**
     * @param claims The claims about the member.
     */
    public Builder(JWTClaimSet claims) {
      // The claim set is held as given, and build adds iat to it.
      this.claims = claims;
    }

    /**
     * @param issuer The issuer.
     * @return This builder.
     */
    public Builder iss(String issuer) {
      this.claims.setIssuer(issuer);
      return this;
    }

    /**
     * @param subject The member's identifier.
     * @return This builder.
     */
    public Builder sub(String subject) {
      this.claims.setSubject(subject);
      return this;
    }

    /**
     * @param audience The client's identifier.
     * @return This builder.
     */
    public Builder aud(String audience) {
      this.claims.setAudience(audience);
      return this;
    }

    /**
     * @param expires When it expires, in seconds since the epoch.
     * @return This builder.
     */
    public Builder exp(long expires) {
      this.claims.add(new JWTClaim(JWTClaim.Registered.exp, expires));
      return this;
    }

    /**
     * Issues the token now: sets its <code>iat</code> claim and signs it.
     *
     * @param algorithm The algorithm that signs it.
     * @param key       The key that signs it.
     * @return The signed token.
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      // iat is set at each build, so building twice gives tokens with different issue times from
      // the same claim set.
      this.claims.setIssuedAtToNow();
      Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
      // alg is the enum name of the algorithm, so the names of JWTAlgorithm constants must be the
      // JWT algorithm names.
      String header = "{\"alg\":\"" + algorithm.name() + "\",\"typ\":\"JWT\"}";
      String signed = b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + '.'
          + b64.encodeToString(this.claims.toJSON().getBytes(StandardCharsets.UTF_8));
      // The signature covers header.payload exactly as sent. Both parts are already base64url, so
      // ASCII encodes every character.
      byte[] signature = algorithm.sign(signed.getBytes(StandardCharsets.US_ASCII), key);
      return new IDToken(signed + '.' + b64.encodeToString(signature));
    }

  }

}

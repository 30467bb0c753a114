package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.HashMap;
import java.util.Map;

/**
 * A second factor of a member's login: an email or SMS code, an authenticator app (TOTP),
 * a passkey (WebAuthn) or backup codes.
 *
 * <p>The data (secret, address or codes) is kept as given; its parameters are named values
 * such as the TOTP digits and algorithm.
 */
public class Authenticator extends DBObject {

  private Long id;
  private Member member;
  private String type;
  private String name;
  /**
   * This is false until setVerified is called.
   */
  private boolean verified;
  private String data;
  /**
   * The map starts empty, so getParameter returns null until a value is put.
   */
  private Map<String, String> parameters = new HashMap<>();

  @Override
  public Authenticator insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get an Authenticator without a cast.
    return (Authenticator) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the member whose authenticator it is */
  public Member getMember() {
    return this.member;
  }

  /** @param member the member whose authenticator it is */
  public void setMember(Member member) {
    this.member = member;
  }

  /** @return the type id, for example "totp" */
  public String getType() {
    return this.type;
  }

  /** @param type the type id */
  public void setType(String type) {
    this.type = type;
  }

  /** @return the name shown to the member */
  public String getName() {
    return this.name;
  }

  /** @param name the name shown to the member */
  public void setName(String name) {
    this.name = name;
  }

  /** @return whether the member has verified it */
  public boolean isVerified() {
    return this.verified;
  }

  /** @param verified whether the member has verified it */
  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  /** @return the stored data (secret, address or codes) */
  public String getData() {
    return this.data;
  }

  /** @param data the data to store */
  public void setData(String data) {
    this.data = data;
  }

  /**
   * @param name the parameter name
   * @return its value, <code>null</code> if not set
   */
  public String getParameter(String name) {
    return this.parameters.get(name);
  }

  /**
   * @param name  the parameter name
   * @param value its value
   */
  public void putParameter(String name, String value) {
    // A value put under an existing name replaces the previous one.
    this.parameters.put(name, value);
  }

  @Override
  public String toString() {
    // Only the id, type and name are printed, so the data and parameters never appear in this
    // text.
    return "Authenticator["+this.id+", "+this.type+", "+this.name+"]";
  }
}

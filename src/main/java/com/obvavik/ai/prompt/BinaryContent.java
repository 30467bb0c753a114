/*
 * Supplies the text form of binary content as Base64 of its bytes.
 */
package com.obvavik.ai.prompt;

import java.util.Base64;

public abstract class BinaryContent implements Content {

  @Override
  public String getText() {
    return Base64.getEncoder().encodeToString(getBytes());
  }
}

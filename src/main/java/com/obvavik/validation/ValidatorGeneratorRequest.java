/*
 * Generator request for calling a generator without a servlet: it carries only the authenticated
 * member, so the servlet, content, header and data accessors return null, and output is always
 * XML.
 */
package com.obvavik.validation;

import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

/**
* This implementation of GeneratorRequest is used to call a generator without a servlet.
*/
public class ValidatorGeneratorRequest extends GeneratorRequestBase {

  private final Member _authenticatedMember;

  public ValidatorGeneratorRequest(Member authenticatedMember) {
    _authenticatedMember = authenticatedMember;
  }

  @Override
  public Member getAuthenticatedMember() {
    return _authenticatedMember;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return null;
  }

  @Override
  public String getContent() {
    return null;
  }

  @Override
  public String getHeader(String name) {
    return null;
  }

  @Override
  public byte[] getData() {
    return null;
  }

  /**
   * Fixed, since there are no request headers to choose another type from.
   */
  public OutputType getOutputType() {
    return OutputType.XML;
  }
}

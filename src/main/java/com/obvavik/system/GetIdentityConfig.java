package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

/**
 * Returns the identity configuration of this server.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
public final class GetIdentityConfig implements Generator, SingleCheck {

  /**
   * Creates a new Generator
   */
  public GetIdentityConfig() {
  }

  /**
   * This creator requires the admin permission.
   *
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  /**
   * Writes the identity configuration, reloading it first if requested.
   *
   * @param req The HTTP servlet request
   * @param res The response
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean reload = req.getParameter("reload", false);
    IdentityConfig config = SecurityUtils.getIdentityConfig(reload);
    UniversalPrinter printer = res.getUniversalWriter();
    config.output(printer);
    printer.flush();
  }

}

/*
 * Scores a submitted password and reports the score together with its named level, using the
 * configuration returned by SecurityUtils.getPasswordConfig.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;

@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database=true, parameters="member-password")
@PublicAPI
public final class GetPasswordStrength implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Any caller may use this service; no permission is checked.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // A missing parameter is scored as the empty string, so the meter always receives a non-null
    // value.
    String password = req.getParameter(StandardParameters.member_password, "");

    PasswordConfig config = SecurityUtils.getPasswordConfig();
    PasswordMeter meter = new PasswordMeter(config);

    int score = meter.score(password);
    // The level name is derived from the score by the same configuration that built the meter, so
    // the two output fields stay consistent.
    String level = config.getLevel(score);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("password-meter");
    out.field("level", level);
    out.field("score", score);
    out.endObject();
    out.flush();
  }

}

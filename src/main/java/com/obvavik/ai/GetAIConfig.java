/*
 * Returns the AI configuration to system administrators, and first reloads it from the servlet
 * context when the reload parameter is true. Embedding lifecycle handling is then told about the
 * configuration read before and after that optional reload.
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;

import java.io.IOException;

@Requires(database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetAIConfig implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean reload = req.getParameter(StandardParameters.reload, false);
    // Read before any reload so onUpdate can compare old and new; onUpdate is called on every
    // request, whether or not a reload happened.
    AIConfig original = AIConfig.getInstance();

    if (reload) {
      AIConfig.load(Settings.getServletContext());
    }
    AIConfig config = AIConfig.getInstance();

    EmbeddingConfigurationLifecycle.onUpdate(config, original);

    UniversalPrinter out = res.getUniversalWriter();
    config.print(out);
    out.flush();
  }

}

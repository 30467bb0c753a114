/*
 * Returns the description of one resource from the default template kit as XML or JSON. Permission
 * is granted only when the location maps to the default kit. process resolves the location against
 * the webapp root and writes it through the universal printer, with an "editable" field fixed to
 * false.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Retrieve specific default resource.
 *
 */
@Requires(database=true, parameters="location")
@Output(types= {OutputType.XML, OutputType.JSON})
public final class GetDefaultFile implements Generator, SingleCheck {

  // The webapp root is computed lazily on the first request; volatile makes a value set by one
  // request thread visible to later ones.
  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // location must be in the default template
    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // A location that maps to no kit is refused; so is any kit other than the default.
    if (kit == null) return new ForbiddenCheck();
    if (kit.isDefault()) return new DevelopCheck();
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    String location = req.getParameter(StandardParameters.location);
    // The location is taken as a path from the webapp root.
    File file = Locations.toFile(this.webapp, location);

    // universal writer
    UniversalPrinter out = res.getUniversalWriter();
    // EDITABLE adds the editable field to each file written.
    out.writeFile(file, 1, file.isFile(), EDITABLE);
    out.flush();
  }

  private static final UniversalPrinter.FileFields EDITABLE = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {
      // Every entry written here is marked as not editable.
      out.field("editable", false);
    }
  };

}

/*
 * Writes the entries of the global, database, jdo, mime, group and project-default settings files
 * as property objects, behind a develop check. When reload is "true", it first snapshots the
 * mail-related global settings and reinitialises Settings. It then refreshes the webhook, lockout
 * and group-property state and restarts the mail server if any snapshot value changed. For the
 * global file, keys defined only in the global defaults are added. The SMTP password value is
 * masked whenever it is non-empty.
 */
package com.obvavik.system;

import com.obvavik.Initialize;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Returns the list of server properties.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
public final class GetServerProperties implements Generator, SingleCheck {

  /**
   * Creates a new Generator
   */
  public GetServerProperties() {
  }

  /**
   * This creator requires the develop permission.
   *
   * @see com.obvavik.base.generator.Generator.PermissionChecked#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new DevelopCheck();
  }

  /**
   * Writes the server properties, reloading them first if requested.
   *
   * @param req The HTTP servlet request
   * @param res The response
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Reload properties?
    if ("true".equals(req.getParameter(StandardParameters.reload))) {
      // The snapshot is taken before reinitialising. Both sides use the same defaults, so a
      // setting missing before and after compares equal and does not trigger a restart.
      int port = GlobalSettings.getInt("mailPort", 25);
      String domain = GlobalSettings.getString("emailDomain", "");
      String mailIp = GlobalSettings.getString("mailIp", "");
      String webSiteAddress = GlobalSettings.getString("webSiteAddress", "");

      String tlsKey = GlobalSettings.getString("mailTlsKey", "");
      String tlsCertificate = GlobalSettings.getString("mailTlsCertificate", "");
      boolean tlsRequired = GlobalSettings.getBoolean("mailTlsRequired", false);

      // Settings are re-read first so that the webhook, lockout and group-property refreshes that
      // follow see the new values.
      Settings.init(req.getHttpServletRequest().getServletContext(), false);
      WebhookManager.updateSettings();
      AccountLockout.retrieveSettings();
      GroupProperties.clearCache();

      // Restart mail server if settings are changed
      if (port != GlobalSettings.getInt("mailPort", 25)
          || !domain.equals(GlobalSettings.getString("emailDomain", ""))
          || !mailIp.equals(GlobalSettings.getString("mailIp", ""))
          || !webSiteAddress.equals(GlobalSettings.getString("webSiteAddress", ""))
          || !tlsKey.equals(GlobalSettings.getString("mailTlsKey", ""))
          || !tlsCertificate.equals(GlobalSettings.getString("mailTlsCertificate", ""))
          || tlsRequired != GlobalSettings.getBoolean("mailTlsRequired", false)) {
        // Stopping before starting keeps the old mail server from running alongside the new one.
        Initialize.stopMail();
        Initialize.initMail();
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("server-properties");
    // Each settings file becomes one properties object, labelled by the type string.
    addProperties(out, SettingsFile.GLOBAL, "global");
    addProperties(out, SettingsFile.DATABASE, "database");
    addProperties(out, SettingsFile.JDO, "jdo");
    addProperties(out, SettingsFile.MIME, "mime");
    addProperties(out, SettingsFile.GROUP, "group");
    addProperties(out, SettingsFile.PROJECT_DEFAULT, "project");
    out.endCollection();
    out.flush();
  }

  private void addProperties(UniversalPrinter out, SettingsFile file, String type) {
    out.startObject("properties");
      out.field("type", type);

      // When the file has no key set, the object holds only its type field and no properties
      // collection.
      Collection<Object> keys = Settings.keySet(file);
      // If the file has settings...
      if (keys != null) {
        // The list of settings...
        if (SettingsFile.GLOBAL == file) {
          // merging with global-defaults
          keys = new HashSet<>(keys); // clone
          // include the keys only defined in the global defaults
          keys.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
        }
        // The global file's keys come from a HashSet copy, so their output order is not the file's
        // order.
        out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
        for (Object key : keys) {
          // Retrieve value
          String value = Settings.get(file, key.toString());

          out.startObject("property");
            out.field("name", key.toString());
            // Masks only a non-empty SMTP password; an empty or null one is written as it is.
            out.field("value", "smtpServerPassword".equals(key.toString()) && !Strings.isEmpty(value) ? "[password hidden]" : value);
          out.endObject();
        }
        out.endCollection();
      }
    out.endObject();
  }

}

/*
 * Validates a host name for a request, recording a BAD_REQUEST error on the response and returning
 * false when it fails.
 */
package com.obvavik.host;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.common.util.Rules;

final class Hosts {

  static boolean checkHostName(String name, GeneratorResponse res) {
    if (!Rules.isValidHost(name)) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_INVALID, "Name " + name + " is invalid.");
      return false;
    }
    // The name is checked against the rules before its length, so a name that is both malformed
    // and 300 characters long reports NAME_INVALID, not NAME_TOO_LONG.
    if (name.length() > 255) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_TOO_LONG, "Name must be less than 256 characters.");
      return false;
    }
    return true;
  }
}

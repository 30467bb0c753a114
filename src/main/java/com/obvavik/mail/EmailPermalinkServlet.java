package com.obvavik.mail;

import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.net.URLCoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.furi.URIParameters;
import org.obvavik.furi.URITemplate;

/**
 * A servlet to redirect links from emails to the new website links using the new V6 URL structure.
 */
public final class EmailPermalinkServlet extends HttpServlet {

  /**
   * As required by Serializable.
   */
  private static final long serialVersionUID = 20220221L;

  /**
   * Names of the request parameters used to expand the URI templates.
   */
  private static final List<String> URI_PARAMETER_NAMES = Arrays.asList(
      "member",
      "group",
      "comment",
      "uri",
      "fragment"
  );

  /**
   * Looks up the V6 template for the legacy path, fills it from the known parameters, then carries
   * every other parameter across as a query string.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

    String path = req.getServletPath();
    URITemplate template = getTemplateV6(path);

    if (template != null) {
      URIParameters parameters = new URIParameters();
      // first we add the URI parameters
      for (String name : URI_PARAMETER_NAMES) {
        String value = req.getParameter(name);
        if (value != null) {
          parameters.set(name, value);
        }
      }

      // start building our URL
      StringBuilder url = new StringBuilder(req.getContextPath());
      // Parameters missing from the request are left out of the parameters set when the template
      // is expanded.
      url.append(template.expand(parameters));

      // Some templates already hold a query, such as "?group={group}", so extra parameters must
      // start with '&' rather than a second '?'.
      boolean hasQuery = url.indexOf("?") >= 0;
      // then we add all the other parameters
      Map<String, String[]> map = req.getParameterMap();
      for (Map.Entry<String, String[]> e : map.entrySet()) {
        String name = e.getKey();
        // Template parameters, including "fragment", are never copied into the query because they
        // are already used elsewhere in the URL.
        if (!URI_PARAMETER_NAMES.contains(name)) {
          for (String value : e.getValue()) {
            if (hasQuery) {
              url.append('&');
            } else {
              url.append('?');
              hasQuery = true;
            }
            url.append(URLCoder.encode(name)).append('=').append(URLCoder.encode(value));
          }
        }
      }
      // Add fragment if any
      String frag_param = req.getParameter("fragment");
      // "default" means no fragment; a value starting with "page=" is used as the raw anchor, and
      // any other value becomes "#fragment-" followed by the value.
      url.append(frag_param == null || "default".equals(frag_param)? "" : (frag_param.startsWith("page=")? "#" : "#fragment-") + frag_param);

      // Send redirect
      HttpRedirect.sendRedirect(req, res, url.toString());
    } else {
      // Any email path that is not known gets a 404 rather than a redirect.
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

  }

  /**
   * Switch from a legacy email permalink path to the V6 path that uses URI parameters.
   *
   * @param path a legacy email permalink path
   *
   * @return A V6 template path with parameters to replace or null if nothing found.
   */
  private static URITemplate getTemplateV6(String path) {
    // Paths are matched exactly, including case. The misspelled "moderatecommment" is kept so that
    // links already sent out still resolve.
    switch(path) {

      // Email Links
      case "/email/changeemail":
        return new URITemplate("/ui/m/{member}/email.html");
      case "/email/changepassword":
        return new URITemplate("/ui/m/{member}/password.html");
      case "/email/comment":
        return new URITemplate("/ui/g/{group}/discussions/{comment}.html");
      case "/email/comments":
        return new URITemplate("/ui/g/{group}/discussions.html");
      case "/email/download":
        return new URITemplate("/ui/d/{uri}/download.html");
      case "/email/getstarted":
        return new URITemplate("/ui/m/{member}/getstarted.html");
      case "/email/home":
        return new URITemplate("/ui/g/{group}/home.html");
      case "/email/members":
        return new URITemplate("/ui/g/{group}/admin/members.html");
      case "/email/moderatecommment"  :
      case "/email/moderatecomment"   :
        return new URITemplate("/ui/g/{group}/discussions/{comment}/moderate.html");
      case "/email/moderatemember"    :
        return new URITemplate("/ui/g/{group}/admin/members/{member}/moderate.html");
      case "/email/mydetails"         :
        return new URITemplate("/ui/account/personal.html");
      case "/email/mygroups"          :
        return new URITemplate("/ui/account/memberships.html");
      case "/email/myinvitation"      :
        return new URITemplate("/ui/account/memberships.html?group={group}");
      case "/email/myoptions"         :
        return new URITemplate("/ui/account/personal.html");
      case "/email/mytasks"           :
        return new URITemplate("/ui/account/tasks.html");
      case "/email/newcomment"        :
        return new URITemplate("/ui/g/{group}/discussions.html?form=true");
      case "/email/unsubscribe"       :
        return new URITemplate("/ui/unsubscribe.html?group={group}");
      case "/email/uri"               :
        return new URITemplate("/ui/g/{group}/d/{uri}.html");
      case "/email/workflow"          :
        return new URITemplate("/ui/g/{group}/d/{uri}.html?workflow");
    }
    return null;
  }

}

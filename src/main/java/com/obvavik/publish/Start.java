package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Initialise and start a publishing process.
 * 
 * The request must contain at least three parameters:
 * 
 * <ul>
 *   <li><code>project</code> defines the properties file used by the publisher on the back-end server.</li>
 *   <li><code>type</code> defines the type of transformation to apply.</li>
 *   <li><code>target</code> the publication target, in particular the file to transform.</li>
 * </ul>
 * 
 * In addition, the request must specify a URI or a group; if neither is set, access is forbidden.
 */
@Requires(database=true, member=true, group=true, parameters={"project","type","target"})
public final class Start implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The URI takes precedence over the group, so a request with both is checked against the URI
    // only; with neither, access is always refused.
    PermissionCheck check = req.getURI() != null ? new ViewURICheck(req.getURI()) : req.getGroup() != null ? new ViewGroupCheck(req.getGroup()) : new ForbiddenCheck();
    // The resource check is wrapped so the member must also be allowed to view, whichever inner
    // check was chosen.
    return new ViewMemberCheck(req.getMember(), check);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);

    // Set JSESSION ID
    String sessionid = req.getHttpServletRequest().getSession().getId();
    // The session id is passed on so the back-end publisher can act within the same session as the
    // requesting user.
    publisher.setJsessionid(sessionid);

    // Set additional parameters if specified
    String loglevel = req.getParameter(StandardParameters.log_level);
    // Optional parameters are only forwarded when present, so the publisher keeps its own defaults
    // otherwise.
    if (loglevel != null) publisher.setParameter("log-level", loglevel);
    String downloadWorking = req.getParameter(StandardParameters.download_working);
    if (downloadWorking != null) publisher.setParameter("download-working", downloadWorking);
    // The perspective comes from a request attribute, not a parameter, so it is only set when the
    // layout layer has stored it earlier in the request.
    String view = (String)req.getHttpServletRequest().getAttribute("com.obvavik.layout.ps-perspective");
    if (view != null) publisher.setParameter("style-view", view);

    // Set the URI if specified
    if (req.getURI() != null)
      publisher.setUri(req.getURI(), req.getGroup(), req.getDatabase());

    // Set the group parameter
    publisher.setGroup(req.getGroup());

    // Set user information
    Member mem = req.getMember();
    publisher.setUsername(mem.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    publisher.setUserToken(SecurityUtils.getUserToken(req.getHttpServletRequest()));
    // The anti-CSRF token is derived from the same session id set above, so both must refer to the
    // same session.
    publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(sessionid));

    // Set configuration parameters
    publisher.setConfigProjectName(req.getParameter(StandardParameters.project));

    // Set a few additional parameters
    publisher.setActionType(req.getParameter(StandardParameters.type));
    // Document type and URL type are not among the required parameters and may be null here.
    publisher.setSourceDocumentType(req.getParameter(StandardParameters.documenttype));
    publisher.setSourceURlType(req.getParameter(StandardParameters.urltype));
    publisher.setTarget(req.getParameter(StandardParameters.target));
    // Start time is recorded just before the loop so a client cannot override it except through
    // the ps-param- prefix.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));

    // add additional parameters - prefix of ps-param-
    Map<String,String> params = req.getParameters();
    for (Map.Entry<String, String> param : params.entrySet()) {
      String pname = param.getKey();
      // Only parameters with the ps-param- prefix are forwarded, with the prefix kept in the name;
      // others are dropped.
      if (pname.startsWith("ps-param-"))
        publisher.setParameter(pname, param.getValue());
    }

    // run the publisher
    publisher.run();

    // get the result
    String response = publisher.getResponse();

    // output response as XML
    XMLWriter xml = res.getXMLWriter();
    // The publisher response is written as raw XML, so it must already be well-formed.
    xml.writeXML(response);
  }

}

package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This base class runs a batch action on a list of DB object.
 *
 * <p>This class runs:
 * <ul>
 * <li>Checks user and draft permissions.
 * <li>Runs the process
 * </ul>
 *
 * @param <T> The DB object type
 */
public abstract class ActionProcessor<T extends DBObject> {

  private final Action<T> _action;

  private final Database _db;

  private final Transaction _tr;

  private final Map<String,String> _parameters = new HashMap<>();

  private final String _groupName;

  private final String _memberUsername;

  private final Long _memberId;

  private final UserDetails _userDetails;

  /**
   * The user token.
   */
  private final String _userToken;

  private int _totalIds = 0;

  private static final Logger LOGGER = LoggerFactory.getLogger(ActionProcessor.class);

  /**
   * Creates a new batch action processor.
   *
   * @param name        The action name
   * @param params      The action parameters
   * @param member      The member details
   * @param gname       The group name
   * @param details     The user details
   * @param token       The user token
   * @param db          The database
   * @param tr          The transaction
   */
  public ActionProcessor(String name, Map<String,String> params,
                         Member member, String gname, UserDetails details, String token,
                         Database db, Transaction tr) {
    // Runs the subclass createAction during construction, before the fields below are set, so it
    // must not rely on them.
    this._action = createAction(name);
    if (params != null) this._parameters.putAll(params);
    this._memberUsername = member.getUsername();
    this._memberId       = member.getId();
    this._userDetails    = details;
    this._userToken      = token;
    this._groupName      = gname;
    this._db             = db;
    this._tr             = tr;
  }

  public final String getMemberUsername() {
    return this._memberUsername;
  }

  public final Long getMemberID() {
    return this._memberId;
  }

  /**
   * @return the user details.
   */
  public UserDetails getUserDetails() {
    return this._userDetails;
  }

  /**
   * @return the user token.
   */
  public String getUserToken() {
    return this._userToken;
  }

  public String getGroupName() {
    return this._groupName;
  }

  /**
   * @return the total number of IDs to be processed
   */
  public final int getTotalIDs() {
    return this._totalIds;
  }

  protected final String getParameter(String name) {
    return this._parameters.get(name);
  }

  /**
   * Returns parameters whose names start with the prefix, with the prefix removed; for prefix "x."
   * the name "x.a" becomes "a".
   */
  protected final Map<String,String> getParametersPrefix(String prefix) {
    Map<String,String> prefixed = new HashMap<>();
    for (String pname : this._parameters.keySet()) {
      if (pname.startsWith(prefix)) {
        prefixed.put(pname.substring(prefix.length()), this._parameters.get(pname));
      }
    }
    return prefixed;
  }

  public final ActionResult execute(Long[] ids) throws ActionException {
    // Set before initThread so actions can read the full batch size; URIAddVersion uses it to
    // decide notifications.
    this._totalIds = ids.length;
    Permissions perm = new Permissions();

    // Run thread or publisher
    ProcessThread thread = null;
    Publisher publisher = null;

    // Exactly one of thread or publisher is initialised before the loop, because actions such as
    // URIAddVersion need their state ready before addObject is called.
    if (this._action.isProcess()) {
      thread = this._action.initThread(this, this._db, this._tr);
    } else {
      publisher = this._action.initPublisher(this, this._db, this._tr);
    }

    // Check the permissions on the objects
    ActionResult result = new ActionResult();
    for (Long id : ids) {
      T o = loadObject(this._db, id);
      // IDs that load to null are skipped silently: they count toward the total but are neither
      // checked nor reported.
      if (o != null) {
        PermissionCheck check = this._action.permissionCheck(o);
        if (!PermissionManager.check(this._memberId, this._userDetails, this._db, perm, check)) {
          result.disallowed.add(id);
          // Stops checking after eleven refusals, so the disallowed list holds at most eleven IDs
          // and later objects are neither checked nor added.
          if (result.disallowed.size() > 10) break;
        } else {
          this._action.addObject(o, this._db);
        }
      }
    }
    // Disallowed
    if (!result.disallowed.isEmpty()) return result;
    if (thread != null) {
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      result.thread = thread;
    } else if (publisher != null) {
      try {
        publisher.run();
      } catch (IOException ex) {
        LOGGER.error("Failed to run batch action publisher", ex);
        throw new ActionException("Failed to run publisher: "+ex.getMessage()+".", ex);
      }
      result.publisherResponse = publisher.getResponse();
    } else {
      // Reached when isProcess is true but initThread returned null, or when initPublisher
      // returned null.
      throw new ActionException("Invalid state with no thread or publisher.");
    }

    return result;
  }

  protected abstract Action<T> createAction(String name);

  protected abstract T loadObject(Database db, Long id) throws ActionException;

  /**
   * The action result.
   *
   */
  protected static class ActionResult {

    private final Collection<Long> disallowed = new ArrayList<>();

    private ProcessThread thread = null;

    private String publisherResponse = null;

    public Collection<Long> getDisallowed() {
      return this.disallowed;
    }

    public ProcessThread getThread() {
      return this.thread;
    }

    public String getPublisherResponse() {
      return this.publisherResponse;
    }

  }

}

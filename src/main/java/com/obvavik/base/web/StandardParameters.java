/*
 * Lists the request parameter names that services share as enum constants. Each constant works out
 * its name on the wire once, in its constructor, and getName only hands that string back.
 */
package com.obvavik.base.web;

/**
 * The names of the request parameters that services share.
 *
 * <p>The name sent on the wire is the constant's name with each '_' written '-' and a trailing
 * '_' dropped (it only keeps a Java keyword apart): <code>member_password</code> is
 * "member-password", <code>for_</code> is "for".
 */
public enum StandardParameters {

  /**
   * document_type and documenttype both exist and go on the wire as "document-type" and
   * "documenttype", so they are two different parameters.
   */
  access, access_token_max_age, action, addmember, admin, aliasname, allgroups, app, archived,
  assignedto, attachments, authenticator, author, auto_activate, body, clear, client,
  client_identifier, client_secret, client_uri, code, comment_groups, commenting, comments,
  common, content, contents, context, createdafter, createdbefore, createdocuments,
  createpersonal, createxrefs, data, date, datetime, default_, defaultnotify, defaultrole,
  deregister, description, destination_guri, destination_uri, detailstype, diffx,
  discussionsize, displayarchived, document_type, documenttype, download_working, draft, due,
  editid, editurls, email, emails, end_editid, extension, external, failuresonly, fields,
  filters, firstname, folder, for_, fragment, grant_type, group, groups, host, hostname,
  hosturl, id, identifier, ids, include_descendants, include_info, include_types, includedraft,
  includes, index, interval, jobid, label, labels, lastmodified, listed, loadall, loadconfigs,
  location, log_level, mediatype, member, member_id, member_password, member_username, message,
  metadata_properties, method, mode, model, moderated, moderation, name, nameprefix, new_name,
  newproperties, note, note_labels, note_title, notification, notification_content,
  notification_labels, notification_subject, notify, object, overwrite, overwrite_properties,
  owner, pack, page, pagesize, path, paths, personal_group, port, position, preview, priority,
  project, projectname, prompt, publication, publicationid, publicationtype, question,
  redirect_uri, refresh_publisher, refresh_token_max_age, registration, relatedurl, reload,
  removexrefs, reset, returngroups, role, rootonly, schema, scheme, scope, send_email, shared,
  shortname, single_day, size, source, start_editid, start_thread, status, statuses, subgroup,
  summary, surname, syncfolder, target, task, template, thread, threadid, ticket, time, title,
  titleprefix, to, token, token_type, tokenid, transclude, transformation, type, types,
  updatetype, uploadid, uri, uriid, uris, url, urltype, use_default, validate, virtual,
  visibility, webhook_secret, welcome_email, workflow_contenttype, workflow_labels,
  workflow_notify, xlink, xmlspec, zones;

  /**
   * Set once for each constant when the enum is initialised, so getName does no string work per
   * request.
   */
  private final String wire;

  StandardParameters() {
    String n = name();
    // The trailing '_' has to be cut before the replace below, or for_ would come out as "for-".
    // Only one '_' is dropped, so a name ending in "__" would keep a trailing '-'. For example,
    // default_ becomes "default".
    if (n.endsWith("_")) n = n.substring(0, n.length() - 1);
    // Every '_' is replaced, not just the first: access_token_max_age becomes
    // "access-token-max-age".
    this.wire = n.replace('_', '-');
  }

  /**
   * @return The name of the parameter in requests.
   */
  public String getName() {
    return this.wire;
  }

}

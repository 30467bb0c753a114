/*
 * Lists the prompt templates that apply to a document. The permission check pairs a member check
 * with a view check on the requested URI in the request group. process then resolves the edit
 * group for that URI, fetches the matching templates from Prompts and prints each one inside a
 * "prompt-templates" collection.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.Prompts;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

import net.obvavik.ai.prompt.PromptTemplate;

/**
 * List the prompt templates available for a document.
 *
 */
@Requires(uri=true, group=true, member=true)
public final class ListPromptTemplates implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    // Templates are looked up for the edit group derived from the request group and URI, not for
    // the request group itself.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    List<PromptTemplate> prompts = Prompts.listPromptTemplates(uri, group);
    UniversalPrinter out = res.getUniversalWriter();
    // The collection is opened even when no templates match, so an empty list prints an empty
    // "prompt-templates" collection.
    out.startCollection("prompt-templates");
    for (PromptTemplate prompt : prompts) {
      Prompts.printPromptTemplate(out, prompt);
    }
    out.endCollection();
    out.flush();
  }

}

/*
 * Returns the prompt templates that apply to a URI, to callers who may view that URI, printed as a
 * prompt-templates object. The template lookup uses a group resolved by GroupRule.getEditGroup
 * from the request group and the URI.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.Prompts;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

/**
 * Returns the prompt templates for a URI specified with the <code>group</code>
 * and <code>uri</code> parameters.
 *
 * @see com.obvavik.ai.core.Prompts#listPromptTemplates
 *
 */
@Requires(group=true, uri=true)
public final class ListPromptTemplates implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    URI uri = req.getURI();
    // The Requires annotation makes group and URI mandatory, so this assertion only restates that
    // precondition.
    assert group != null && uri != null;
    return new ViewURICheck(group, uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    // The group passed to the template lookup is resolved by GroupRule.getEditGroup rather than
    // taken directly from the request.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    List<PromptTemplate> templates = Prompts.listPromptTemplates(uri, group);
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("prompt-templates");
    // The inner collection is opened with the JSON_ONLY option, and each template prints its own
    // element into it.
    out.startCollection("prompt-templates", OutputPrinter.CollectionOption.JSON_ONLY);
    for (PromptTemplate t : templates) {
      t.print(out);
    }
    out.endCollection();
    out.endObject();

    out.flush();
  }

}

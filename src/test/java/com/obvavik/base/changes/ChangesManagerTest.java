package com.obvavik.base.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Changes reported to the manager reach a registered listener, in and out of batches, until it is
 * deregistered.
 */
public class ChangesManagerTest {

  /** Records the changes it receives: callback, batch and subject. */
  private static final class Recorder implements ChangesListener {
    final List<List<Object>> received = new ArrayList<>();

    @Override
    public void startBatch(Database db, ChangesBatch batch) {
      this.received.add(Arrays.asList("startBatch", batch, null));
    }

    @Override
    public void completeBatch(Database db, ChangesBatch batch) {
      this.received.add(Arrays.asList("completeBatch", batch, null));
    }

    @Override
    public void createMember(Database db, ChangesBatch batch, Member member) {
      this.received.add(Arrays.asList("createMember", batch, member));
    }

    @Override
    public void createURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
      this.received.add(Arrays.asList("createURI", batch, uri, groups));
    }

    @Override
    public void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
      this.received.add(Arrays.asList("modifyURI", batch, uri, groups));
    }

    @Override
    public void renameGroup(Database db, ChangesBatch batch, Group group, String originalName) {
      this.received.add(Arrays.asList("renameGroup", batch, group, originalName));
    }
  }

  @Test
  public void listenerReceivesChangesUntilDeregistered() {
    ChangesManager changes = ChangesManager.getInstance();
    Recorder recorder = new Recorder();
    ChangesManager.registerListener(recorder);
    ChangesManager.registerListener(recorder);
    Group group = new Group();
    URI uri = new URI();
    Member member = new Member();
    ChangesBatch batch = new ChangesBatch("Create project acme");
    try {
      changes.startBatch(null, batch);
      changes.createURI(null, batch, uri, List.of(group));
      changes.modifyURI(null, batch, uri, group);
      changes.completeBatch(null, batch);
      changes.createMember(null, member);
      // A project is a group to listeners that only follow groups
      changes.renameProject(null, group, "acme");
      assertEquals(List.of(
          Arrays.asList("startBatch", batch, null),
          Arrays.asList("createURI", batch, uri, List.of(group)),
          Arrays.asList("modifyURI", batch, uri, List.of(group)),
          Arrays.asList("completeBatch", batch, null),
          Arrays.asList("createMember", null, member),
          Arrays.asList("renameGroup", null, group, "acme")), recorder.received);
    } finally {
      ChangesManager.deregisterListener(recorder);
    }
    recorder.received.clear();
    changes.createURI(null, uri, List.of(group));
    changes.createMember(null, member);
    assertEquals(List.of(), recorder.received);
  }

}

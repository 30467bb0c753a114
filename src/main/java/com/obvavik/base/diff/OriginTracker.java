package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.util.ExtendedWhitespaceStripper;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the sources of a series of XML contents.
 *
 * <p>This works by processing one content at a time and identifying changes between
 * the PSML elements in each version.
 * 
 * <p>This class is not thread-safe.
 */
public class OriginTracker<T> {

  /**
   * Whether to coalesce (merge similar successive operations) the sequence at the end of the tracking.
   */
  private boolean coalesce = true;

  /**
   * DiffConfig to use in SAX Loader.
   */
  private DiffConfig config = DiffConfig.getDefault();

  /**
   * Default constructor.
   */
  public OriginTracker() {
    super();
  }

  /**
   * Sets whether to coalesce the sequence at the end of the tracking.
   * 
   * @param coalesce Whether to coalesce
   */
  public void setCoalesce(boolean coalesce) {
    this.coalesce = coalesce;
  }

  /**
   * Returns {@code true} if the sequence will be coalesced.
   * 
   * @return {@code true} if the sequence will be coalesced
   */
  public boolean isCoalesce() {
    return this.coalesce;
  }

  /**
   * @return current config.
   */
  public DiffConfig getConfig() {
    return config;
  }

  /**
   * @param config is replacing current config.
   */
  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * Linear tracking algorithm.
   *
   * @param history Successively versions
   * @return A sequence of token with the original version.
   *
   * @throws DiffException If thrown by the underlying diff algorithm.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history) throws DiffException {
    SAXLoader loader = new SAXLoader();
    loader.setConfig(config);
    // One algorithm instance serves all versions of this call; the class is not thread-safe.
    KumarRanganAlgorithm<TrackedToken<T>> algorithm = new KumarRanganAlgorithm<>();

    // Starts empty, so every token of the first version is an insertion and carries the first
    // origin (or null when the origin is unknown).
    List<TrackedToken<T>> previous = Collections.emptyList();
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    for (TrackedContent<T> change : history) {
      String content = change.getContent();
      try {
        Sequence sequence = loader.load(content);
        int size = sequence.size();
        // Each version is stripped and untokenized the same way before the diff, so the versions
        // are compared on equal terms.
        ExtendedWhitespaceStripper stripper = new ExtendedWhitespaceStripper();
        stripper.setAlwaysIgnore("fragment", "table", "row", "list", "nlist");
        stripper.setMaybeIgnore("item", "block", "cell", "hcell");
        sequence = stripper.process(sequence);

        sequence = PSMLDiffUtils.untokenize(sequence, Arrays.asList("value", "xref", "blockxref"));
        LOGGER.debug("{} reduced to {} after stripping/untokenizing", size, sequence.size());

        // Get namespaces from last sequence
        namespaces = sequence.getNamespaces();
        List<TrackedToken<T>> tokens = TrackedTokens.track(sequence, change.getOrigin());

        // Keep the tokens that are not deleted by the diff with the previous version
        TrackHandler<T> handler = new TrackHandler<>();
        // Tokens deleted since the previous version are dropped; tokens inserted by this version
        // keep this version's origin, so the result always reflects the latest content only.
        algorithm.diff(previous, tokens, handler);
        previous = handler.getTokens();
      } catch (Exception ex) {
        LOGGER.error("Error tracking changes on content: {}", content);
        // Rethrown unchanged after logging the full content that failed; no partial result is
        // returned.
        throw ex;
      }
    }

    if (this.coalesce) {
      // Coalescing happens once, at the end, so each diff still runs on the tokens as tracked.
      previous = TrackedTokens.coalesce(previous);
    }

    return new TrackedSequence<>(namespaces, previous);
  }

  /**
   * Linear tracking algorithm.
   *
   * @param history Successively versions
   * @param complete If {@code false}, the origin of the first content is unknown and set to {@code null}
   * @return A sequence of token with the original version.
   *
   * @throws DiffException If thrown by the underlying diff algorithm.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean complete) throws DiffException {
    List<TrackedContent<T>> actual = history;

    if (!complete) {
      // Copied so the caller's list is not modified; with an empty history the next line throws an
      // IndexOutOfBoundsException.
      actual = new ArrayList<>(history);

      // Force unknown origin for first content
      actual.set(0, new TrackedContent<>(history.get(0).getContent(), null));
    }
    return track(actual);
  }

  /**
   * Linear tracking algorithm in reverse order.
   *
   * <p>The versions are processed from the last to the first; each content is given the origin
   * of the version that follows it in the list, and the last version has no origin.
   *
   * @param history Successively versions
   * @return A sequence of token with the original version.
   * @throws DiffException If thrown by the underlying diff algorithm.
   */
  public TrackedSequence<T> trackReverse(List<TrackedContent<T>> history) throws DiffException {
    // With one version, the result has only null origins; with none, it is empty.
    List<TrackedContent<T>> reverse = new ArrayList<>(history.size());
    for (int i = history.size() - 1; i >= 0; i--) {
      String content = history.get(i).getContent();
      // Each content takes the origin of the entry after it, so the last entry, processed first,
      // always has a null origin.
      TrackedContent<T> next = i < history.size() - 1 ? history.get(i + 1) : null;
      reverse.add(new TrackedContent<T>(content, next != null ? next.getOrigin() : null));
    }
    return track(reverse);
  }

  /**
   * Tracking Diff Handler.
   *
   * @param <T> Origin type
   */
  private static class TrackHandler<T> implements DiffHandler<TrackedToken<T>> {

    List<TrackedToken<T>> tokens = new ArrayList<>();

    final Operator discard = Operator.DEL;

    @Override
    public void handle(Operator operator, TrackedToken<T> token) {
      // Only deletions are discarded; every other operator, including matches and insertions,
      // keeps its token.
      if (operator != discard) {
        tokens.add(token);
      }
    }

    public List<TrackedToken<T>> getTokens() {
      return tokens;
    }

  }

  /**
   * Logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(OriginTracker.class);

}

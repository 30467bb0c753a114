package com.obvavik.ai.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

/**
 * Holder of the live AI runtime state.
 *
 * <ul>
 *   <li>{@code configured}              — the AI configuration is valid.</li>
 *   <li>{@code embeddingServerAvailable} — the embedding server is available.</li>
 *   <li>{@code storeReady}              — the embedding store is ready.</li>
 *   <li>{@code lastUpdated}             — wall-clock time of the last transition.</li>
 * </ul>
 *
 * <p>{@link #isEmbeddingAvailable()} is the single derived flag — false as soon as any of the
 * three primitives is false.</p>
 *
 * <p>All mutations atomically replace the current {@link State} with a
 * new immutable instance — no field is ever written in place.</p>
 *
 * <p>Typical usage:</p>
 * <pre>
 *   if (AIState.getInstance().isEmbeddingAvailable()) { ... }
 * </pre>
 */
public final class AIState {

  // ---- Immutable state snapshot -------------------------------------------

  /**
   * Immutable snapshot of the AI runtime state.
   */
  public record State(
      boolean configured,
      boolean embeddingServerAvailable,
      boolean storeReady,
      Instant lastUpdated) implements UniversallyPrintable {

    public State {
      Objects.requireNonNull(lastUpdated, "lastUpdated");
    }

    /**
     * Returns true when the embedding pipeline is fully operational —
     * all three primitives must be true simultaneously.
     */
    public boolean isEmbeddingAvailable() {
      // Any one false flag disables embedding features.
      return this.configured && this.embeddingServerAvailable && this.storeReady;
    }

    /**
     * Returns the initial state: all flags false, timestamp set to {@link Instant#EPOCH}
     * to make it visually distinct from any real transition.
     */
    public static State initial() {
      return new State(false, false, false, Instant.EPOCH);
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("state");
      out.field("configured", this.configured);
      out.field("embedding-server-available", this.embeddingServerAvailable);
      out.field("store-ready", this.storeReady);
      out.field("last-updated", this.lastUpdated.toString());
      out.endObject();
    }

  }

  // ---- Singleton ----------------------------------------------------------

  private static final AIState INSTANCE = new AIState();

  // ---- Mutable state holder -----------------------------------------------

  private final AtomicReference<State> state = new AtomicReference<>(State.initial());

  private AIState() {
    // Use getInstance()
  }

  /**
   * @return the singleton AI state holder
   */
  public static AIState getInstance() {
    return INSTANCE;
  }

  // ---- Snapshot access ----------------------------------------------------

  /**
   * @return the current atomic snapshot
   */
  public State snapshot() {
    return this.state.get();
  }

  // ---- Convenience readers ------------------------------------------------

  /**
   * @return true when the embedding pipeline is fully operational
   */
  public boolean isEmbeddingAvailable() {
    return this.state.get().isEmbeddingAvailable();
  }

  /**
   * @return true when the AI is configured
   */
  public boolean isConfigured() {
    return this.state.get().configured;
  }

  /**
   * @return true when the embedding server is available
   */
  public boolean hasEmbeddingServer() {
    return this.state.get().embeddingServerAvailable;
  }

  /**
   * @return true when the embedding store is ready
   */
  public boolean isStoreReady() {
    return this.state.get().storeReady;
  }

  /**
   * @return the timestamp of the most recent update
   */
  public Instant lastUpdated() {
    return this.state.get().lastUpdated;
  }

  // ---- Setters ------------------------------------------------------------

  /**
   * Updates the configured flag.
   * @param configured the value to set
   * @return the new state snapshot
   */
  public State setConfigured(boolean configured) {
    // When the flag is unchanged the same snapshot is returned, so lastUpdated only moves on a
    // real change.
    return update(s -> s.configured == configured ? s
        : new State(configured, s.embeddingServerAvailable, s.storeReady,
            Instant.now()));
  }

  /**
   * Updates the embedding server availability flag.
   * @param available the value to set
   * @return the new state snapshot
   */
  public State setEmbeddingServerAvailable(boolean available) {
    return update(s -> s.embeddingServerAvailable == available ? s
        : new State(s.configured, available, s.storeReady,
            Instant.now()));
  }

  /**
   * Updates the store-ready flag.
   * @param ready the value to set
   * @return the new state snapshot
   */
  public State setStoreReady(boolean ready) {
    return update(s -> s.storeReady == ready ? s
        : new State(s.configured, s.embeddingServerAvailable, ready,
            Instant.now()));
  }

  /**
   * Atomically sets all three primitives at once.
   * @param configured the configured flag to set
   * @param embeddingServerAvailable the embedding server flag to set
   * @param storeReady the store-ready flag to set
   * @return the new state snapshot
   */
  public State setAll(boolean configured, boolean embeddingServerAvailable, boolean storeReady) {
    // setAll and reset always stamp a new time, even when no flag changes.
    return this.state.updateAndGet(ignored -> new State(configured, embeddingServerAvailable, storeReady, Instant.now()));
  }

  /**
   * Resets all flags to false.
   * @return the new (zeroed) state snapshot
   */
  public State reset() {
    return this.state.updateAndGet(ignored -> new State(false, false, false, Instant.now()));
  }

  // ---- Other methods ------------------------------------------------------------------------

  /**
   * Applies a transformation function to the current state and swaps the result in.
   * The callback receives the current {@link State} and must return a new one.
   *
   * @param transform a function mapping the current snapshot to the desired new snapshot
   * @return the resulting {@link State} after the transition
   */
  public State update(UnaryOperator<State> transform) {
    // updateAndGet may call the transform more than once under contention, so it should have no
    // side effects.
    return this.state.updateAndGet(prev -> {
      State next = transform.apply(prev);
      return Objects.requireNonNull(next, "transform must not return null");
    });
  }

  /**
   * @return a human-readable summary of the current state
   */
  @Override
  public String toString() {
    return this.state.get().toString();
  }

}

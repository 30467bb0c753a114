package com.obvavik.ai.embedding.qdrant;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Shared waiting and error-mapping helpers for Qdrant futures.
 *
 * <p>This utility provides a single implementation of bounded waiting
 * and {@link java.util.concurrent.Future} exception unwrapping so the Qdrant client code
 * does not need to repeat the same boilerplate.</p>
 */
final class QdrantFutures {

  /**
   * Used by the two-argument await; callers needing a different bound pass their own.
   */
  static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

  private QdrantFutures() {
    // Utility class
  }

  /**
   * Wait for a future using the default timeout.
   *
   * @param <T> future result type
   * @param future future to wait on
   * @param operation human-readable operation name for error messages
   *
   * @return the future result
   *
   * @throws QdrantOperationException when the operation fails or times out
   */
  static <T> T await(final Future<T> future, final String operation) {
    return await(future, operation, DEFAULT_TIMEOUT);
  }

  /**
   * Wait for a future using an explicit timeout.
   *
   * @param <T> future result type
   * @param future future to wait on
   * @param operation human-readable operation name for error messages
   * @param timeout maximum wait duration
   *
   * @return the future result
   *
   * @throws QdrantOperationException when the operation fails or times out
   */
  static <T> T await(final Future<T> future, final String operation, final Duration timeout) {
    Objects.requireNonNull(future, "future");
    Objects.requireNonNull(operation, "operation");
    Objects.requireNonNull(timeout, "timeout");

    try {
      // Converted to milliseconds, so sub-millisecond parts of the timeout are dropped.
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (final InterruptedException ex) {
      // Restores the interrupt flag cleared by the throw so callers and the thread's owner can
      // still see it.
      Thread.currentThread().interrupt();
      throw new QdrantOperationException(operation + " was interrupted", ex);
    } catch (final TimeoutException ex) {
      // Cancels the request so the work does not keep running after the caller has given up;
      // cancel may be refused if it already finished.
      future.cancel(true);
      throw new QdrantOperationException(operation + " timed out after " + timeout, ex);
    } catch (final ExecutionException ex) {
      // Uses the real failure as the cause, falling back to the wrapper when there is none, so
      // logs show the Qdrant error and not just ExecutionException.
      final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      throw new QdrantOperationException(operation + " failed", cause);
    }
  }

  /**
   * Normalized runtime exception for Qdrant async operation failures.
   */
  static final class QdrantOperationException extends RuntimeException {
    QdrantOperationException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}

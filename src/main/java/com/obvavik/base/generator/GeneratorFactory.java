package com.obvavik.base.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates generators from their class names; each class is instantiated once and shared.
 */
public final class GeneratorFactory {

  /**
   * A concurrent map, because generators are looked up from many request threads and each class
   * name maps to one shared instance.
   */
  private final Map<String, Generator> generators = new ConcurrentHashMap<>();

  /**
   * Returns the generator of the given class, creating it with its public no-argument constructor
   * the first time.
   *
   * @param className The fully qualified name of a class implementing {@link Generator}.
   * @return The generator.
   *
   * @throws IllegalArgumentException If the class cannot be loaded, is not a generator or cannot be
   *                                  instantiated.
   */
  public Generator getInstance(String className) {
    // create runs at most once per class name. If it throws, nothing is stored and the next call
    // tries again.
    return this.generators.computeIfAbsent(className, GeneratorFactory::create);
  }

  private static Generator create(String className) {
    try {
      Class<?> type = Class.forName(className);
      // Checked before instantiating, so the constructor of a class that is not a generator never
      // runs.
      if (!Generator.class.isAssignableFrom(type))
        throw new IllegalArgumentException(className + " is not a generator");
      return (Generator) type.getConstructor().newInstance();
    } catch (ReflectiveOperationException | LinkageError ex) {
      throw new IllegalArgumentException("Unable to create generator " + className, ex);
    }
  }
}

package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a generator needs before it runs.
 *
 * <p>The dispatcher opens a database when any of database, group, URI or member is required,
 * resolves the group, URI and member from the request, and answers with an error instead of running
 * the generator when a required one cannot be found or a required parameter is missing or empty.
 * Generators can therefore rely on {@link GeneratorRequest#getGroup()},
 * {@link GeneratorRequest#getURI()}, {@link GeneratorRequest#getMember()} and the named parameters
 * being there.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** @return Whether the generator needs a database. */
  boolean database() default false;

  /** @return Whether the generator needs the group of the request. */
  boolean group() default false;

  /** @return Whether the generator needs the URI of the request. */
  boolean uri() default false;

  /** @return Whether the generator needs the member of the request. */
  boolean member() default false;

  /** @return The names of the parameters that must be present and not empty. */
  String[] parameters() default {};

}

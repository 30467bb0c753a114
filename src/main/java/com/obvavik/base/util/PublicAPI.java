package com.obvavik.base.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type that is part of the public API of ObvaVik (a service, an error list...), with the
 * level of support it has.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PublicAPI {

  /**
   * The level of support of a public type.
   */
  enum Support {

    /** Supported: changes keep compatibility. */
    SUPPORTED,

    /** Experimental: may change or go without notice. */
    EXPERIMENTAL,

    /** Reachable but not supported. */
    UNSUPPORTED,

    /** Still there but to be removed: use its replacement. */
    DEPRECATED
  }

  /**
   * @return The level of support, supported by default.
   */
  Support value() default Support.SUPPORTED;

}

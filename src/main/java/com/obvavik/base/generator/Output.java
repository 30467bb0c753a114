package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types a generator or servlet can produce.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /** @return The output types supported. */
  OutputType[] types();

}

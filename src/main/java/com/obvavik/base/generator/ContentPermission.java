package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the kind of permission check a generator's permission method returns, so that the
 * permission needed by a service can be listed without running it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContentPermission {

  /** @return The class of the permission check. */
  Class<? extends PermissionCheck> value();

}

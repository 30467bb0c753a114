package com.obvavik.common.util;

/**
 * Marks a key of a map or cache whose <code>hashCode</code> is cheap and whose
 * <code>equals</code> agrees with it, so lookups can compare hash codes first.
 */
public interface FastKey {
}

/**
 * Eclipse null analysis treats unannotated types in this package as non-null by default.
 */
@NonNullByDefault
package com.obvavik.ai.anthropic;

import org.eclipse.jdt.annotation.NonNullByDefault;

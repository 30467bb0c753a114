/**
 * Parameters and return values in this package are non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.obvavik.ai.core;

import org.eclipse.jdt.annotation.NonNullByDefault;

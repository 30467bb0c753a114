/**
 * Makes this package's types non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.oauth;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Makes every type use in this package non-null unless annotated Nullable.
 */
@NullMarked
package com.obvavik.ai.embedding.memory;

import org.jspecify.annotations.NullMarked;

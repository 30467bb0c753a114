@NullMarked
package com.obvavik.ai.embedding.store;

import org.jspecify.annotations.NullMarked;

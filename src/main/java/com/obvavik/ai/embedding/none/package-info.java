@NullMarked
package com.obvavik.ai.embedding.none;

import org.jspecify.annotations.NullMarked;

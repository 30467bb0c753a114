@NullMarked
package com.obvavik.ai.embedding.qdrant;

import org.jspecify.annotations.NullMarked;

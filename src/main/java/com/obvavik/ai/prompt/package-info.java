@NullMarked
package com.obvavik.ai.prompt;

import org.jspecify.annotations.NullMarked;

@NullMarked
package com.obvavik.ai.client.bedrock.model;

import org.jspecify.annotations.NullMarked;

@NonNullByDefault
package com.obvavik.ai;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
package com.obvavik.oauth.util;

import org.eclipse.jdt.annotation.NonNullByDefault;

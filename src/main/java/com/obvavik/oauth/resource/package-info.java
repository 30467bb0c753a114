@NonNullByDefault
package com.obvavik.oauth.resource;

import org.eclipse.jdt.annotation.NonNullByDefault;

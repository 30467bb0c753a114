@NonNullByDefault
package com.obvavik.oauth.authorizer;

import org.eclipse.jdt.annotation.NonNullByDefault;

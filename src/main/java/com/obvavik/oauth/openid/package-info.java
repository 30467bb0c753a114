@NonNullByDefault
package com.obvavik.oauth.openid;

import org.eclipse.jdt.annotation.NonNullByDefault;

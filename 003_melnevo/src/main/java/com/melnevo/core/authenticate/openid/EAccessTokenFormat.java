package com.melnevo.core.authenticate.openid;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The type of access token returned by an OpenID Connect provider.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAccessTokenFormat {

	/** Standard JWT format. */
	STANDARD,

	/** Apple-specific format. */
	APPLE;
}

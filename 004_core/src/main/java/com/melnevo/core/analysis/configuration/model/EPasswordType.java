package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The type of password (or password-field) a connector uses. */
@ExportToTypeScript
public enum EPasswordType {
    /** The password field expects a plain password. */
    PASSWORD,

    /** The password field expects an access token. */
    ACCESS_TOKEN,

    /** The password field expects either a password or an access token. */
    PASSWORD_OR_ACCESS_TOKEN,

    /** The password field expects a secret key, e.g. for the S3 API. */
    SECRET_KEY,

    /** The password field expects an access token that is used without a username. */
    ACCESS_TOKEN_WITHOUT_USERNAME
}

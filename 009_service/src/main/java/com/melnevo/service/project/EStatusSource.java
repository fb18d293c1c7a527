package com.melnevo.service.project;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The source of a status check. Needs to reflect the <code>EStatusSource</code> enum in the TypeScript code.
 */
@ExportToTypeScript
public enum EStatusSource {

    /** SAP connection status. */
    SAP_CONNECTION
}

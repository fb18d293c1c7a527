package com.melnevo.ui;

/**
 * The perspectives of the web user interface. The browser routes between them; on the server the type anchors
 * the web UI's resources ({@code META-INF/web}), which are read as resources of this class.
 */
public enum EMelnevoPerspective {
	// The perspectives are routed by the web UI in the browser; the server needs none of them by name.
	;
}

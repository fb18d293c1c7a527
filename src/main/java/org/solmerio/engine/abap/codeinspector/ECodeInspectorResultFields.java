package org.solmerio.engine.abap.codeinspector;

/**
 * The elements of the SAP Code Inspector results table of an ABAP export (one row per finding). The constant names
 * are the XML element names (matched ignoring case).
 */
public enum ECodeInspectorResultFields {

	/** One row (finding) of the table. */
	item,

	/** Id of the inspection. */
	INSPECID,

	/** Version of the inspection. */
	INSPECVERS,

	/** User responsible for the inspection. */
	CIUSER,

	/** Type of the inspected object. */
	OBJTYPE,

	/** Name of the inspected object. */
	OBJNAME,

	/** Name of the test (check class) that reported the finding. */
	TEST,

	/** Cumulative error counter. */
	ERRCNT,

	/** Consecutive message counter. */
	CONSECCNT,

	/** Name of the include (subobject) of the finding. */
	SOBJNAME,

	/** Type of the include (subobject) of the finding. */
	SOBJTYPE,

	/** Line of the finding in the include. */
	LINE,

	/** Column of the finding in the line. */
	COL,

	/** Message type, see {@link ECodeInspectorMessageType}. */
	KIND,

	/** Message code. */
	CODE,

	/** First parameter of the message text. */
	PARAM1,

	/** Second parameter of the message text. */
	PARAM2,

	/** Third parameter of the message text. */
	PARAM3,

	/** Fourth parameter of the message text. */
	PARAM4,

	/** Message text. */
	TEXT
}

package org.solmerio.engine.abap.codeinspector;

/**
 * The message types (field KIND) of SAP Code Inspector findings. The constant names are the one-letter codes of the
 * export; they end the finding type ids, e.g. "EXTENDED_CHECK[0033](E)".
 */
public enum ECodeInspectorMessageType {

	/** Error. */
	E,

	/** Warning. */
	W,

	/** Information. */
	N,

	/** Error in tests. */
	O
}

/*
 * Holds ready-made Markdown sentences that point to external ABAP help pages on security topics.
 * The taint sink types append them to their finding descriptions. Each constant is built once,
 * when the class is loaded, from a shared base address and a page name.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

class AbapSecurityFindingDescriptionLinks {

	private static final String BASE_URL = "https://help.sap.com/doc/abapdocu_751_index_htm/7.51/en-US/";

	static final String SQL_INJECTION_LINK = buildMarkupLinkSentence(
			"SAP help page on SQL injection",
			BASE_URL + "abensql_inj_dyn_tokens_scrty.htm"
	);
	static final String DYNAMIC_CALLS_LINK = buildMarkupLinkSentence(
			"SAP help page on dynamic calls",
			BASE_URL + "abendyn_call_scrty.htm"
	);
	static final String DIRECTORY_TRAVERSAL_LINK = buildMarkupLinkSentence(
			"SAP help page on directory traversal",
			BASE_URL + "abendyn_file_scrty.htm"
	);
	static final String SYSTEM_COMMAND_INJECTION_LINK = buildMarkupLinkSentence(
			"SAP help page on system command injection",
			BASE_URL + "abensys_comm_injections_scrty.htm"
	);
	static final String ABAP_COMMAND_INJECTION_LINK = buildMarkupLinkSentence(
			"SAP help page on ABAP command injection",
			BASE_URL + "abengeneric_prog_scrty.htm"
	);
	static final String GENERAL_SECURITY_LINK = buildMarkupLinkSentence(
			"SAP help page on security risks caused by input from outside",
			BASE_URL + "abendynamic_programming_scrty.htm"
	);

	/**
	 * Wraps the text and address in Markdown link syntax; for example, text "X" and address "Y"
	 * give "For further information see [X](Y).".
	 */
	private static final String buildMarkupLinkSentence(String linkText, String linkURL) {
		return "For further information see [" + linkText + "](" + linkURL + ").";
	}
}

package com.melnevo.core.mail;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks HTML snippets that are inserted into e-mails (e.g. the custom header and footer of {@link CustomMailOption})
 * for well-formedness, so that a broken snippet cannot garble the rest of the e-mail.
 */
public final class HTMLValidator {

	/** At most this many parse errors are collected; one is enough to reject the snippet. */
	private static final int MAX_TRACKED_ERRORS = 1;

	private HTMLValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the given HTML snippet, parsed as the content of an e-mail body, has no parse errors (such as
	 * stray end tags, unterminated tags or malformed attributes). An empty snippet is valid.
	 */
	public static boolean validate(String html) {
		Parser parser = Parser.htmlParser().setTrackErrors(MAX_TRACKED_ERRORS);
		Document context = Document.createShell("");
		parser.parseFragmentInput(html, context.body(), "");
		return parser.getErrors().isEmpty();
	}
}

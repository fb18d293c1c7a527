package com.melnevo.index.comment_analysis;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A comment of a source file: its comment token (for adjacent line comments that were combined, one token spanning
 * them) and the uniform path of the file it stands in.
 */
public class Comment {

	/** The uniform path of the file of the comment. */
	private final String uniformPath;

	/** The comment token. */
	private final IToken token;

	/** Constructor. */
	public Comment(String uniformPath, IToken token) {
		this.uniformPath = uniformPath;
		this.token = token;
	}

	/** Returns the uniform path of the file of the comment. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the comment token; its offset is the offset of the comment in the (filtered) text of the file. */
	public IToken getToken() {
		return token;
	}

	/**
	 * Returns the text of the comment as it stands in the source, comment markers included. Offsets into it are
	 * relative to the offset of {@link #getToken()}.
	 */
	public String getRawCommentText() {
		return token.getText();
	}
}

/*
 * Adapts a TokenElementInfo to SonarLint's ClientInputFile, so the engine reads source text from
 * the index element instead of from disk. The path, relative path and URI all come from the
 * element's uniform path, and the content comes from the element's text.
 */
package com.melnevo.index.findings.sonarlint;

import com.google.common.base.Charsets;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;

/**
 * A SonarLint abstraction for the {@link TokenElementInfo} class of Melnevo.
 */
public class SonarLintInputFile implements ClientInputFile {

	/** The {@link TokenElementInfo} this instance wraps */
	private final TokenElementInfo element;

	public SonarLintInputFile(TokenElementInfo element) {
		this.element = element;
	}

	public String getPath() {
		return element.getUniformPath();
	}

	/**
	 * Counts the file as test code exactly when the element carries a PartOfTestCodeDetail.
	 */
	public boolean isTest() {
		return element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
	}

	public Charset getCharset() {
		return Charsets.UTF_8;
	}

	/**
	 * No client object is attached, so this always returns null.
	 */
	public <G> G getClientObject() {
		return null;
	}

	/**
	 * Builds a new stream from the element text on each call, so repeated reads start at the
	 * beginning.
	 */
	public InputStream inputStream() {
		return new ByteArrayInputStream(StringUtils.stringToBytes(this.element.getText()));
	}

	public String contents() {
		return this.element.getText();
	}

	@Override
	public String relativePath() {
		return this.element.getUniformPath();
	}

	/**
	 * Paths.get on a relative uniform path gives a URI resolved against the current working
	 * directory.
	 */
	public URI uri() {
		return Paths.get(this.element.getUniformPath()).toUri();
	}
}

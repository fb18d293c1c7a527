package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.FormattedTokenElementInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One code excerpt of a search hit, serialized as JSON; the tokens and styles lists are filled
 * after construction by the owning hit.
 */
public class CodeResultInfo implements IResultInfo {
	private static final String TEXT_PROPERTY = "text";
	private static final String FIRST_LINE_PROPERTY = "firstLine";
	private static final String FIRST_OFFSET_PROPERTY = "firstOffset";
	private static final String TOKENS_PROPERTY = "tokens";
	private static final String STYLES_PROPERTY = "styles";


	/**
	 * Code section of the file
	 */
	@JsonProperty(TEXT_PROPERTY)
	private final String text;

	/**
	 * Number of the first line of the code section
	 */
	@JsonProperty(FIRST_LINE_PROPERTY)
	private final int firstLine;

	/**
	 * Character offset of the first character of the code section
	 */
	@JsonProperty(FIRST_OFFSET_PROPERTY)
	private final int firstOffset;

	/**
	 * token information as tuples of {@link FormattedTokenElementInfo#insertStyledTokens}
	 */
	@JsonProperty(TOKENS_PROPERTY)
	final List<Integer> tokens = new ArrayList<>();

	/**
	 * styles of the tokens as defined by {@link FormattedTokenElementInfo#insertStyledTokens}
	 */
	@JsonProperty(STYLES_PROPERTY)
	final List<FormattedTokenElementInfo.TokenStyle> styles = new ArrayList<>();

	/**
	 * Only text and positions go through the constructor; tokens and styles are not restored from
	 * JSON and start out empty.
	 */
	@JsonCreator
	public CodeResultInfo(@JsonProperty(TEXT_PROPERTY) String text, @JsonProperty(FIRST_LINE_PROPERTY) int firstLine,
						  @JsonProperty(FIRST_OFFSET_PROPERTY) int firstOffset) {
		this.text = text;
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}

	public String getText() {
		return text;
	}
}

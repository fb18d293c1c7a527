package eu.galriro.check.framework.core.phase;

/**
 * The view on a file's code a check works on: the raw content, the content with the filtered
 * (ignored) regions removed, or the filtered content after preprocessing.
 */
public enum ECodeViewOption {

	/** The unfiltered content of the file. */
	UNFILTERED(ETextViewOption.UNFILTERED_CONTENT),

	/** The content without the filtered regions. */
	FILTERED(ETextViewOption.FILTERED_CONTENT),

	/** The filtered content after the preprocessor ran (e.g. expanded macros). */
	FILTERED_PREPROCESSED(ETextViewOption.FILTERED_CONTENT);

	/** The text view whose offsets and lines the tokens of this code view refer to. */
	public final ETextViewOption textView;

	ECodeViewOption(ETextViewOption textView) {
		this.textView = textView;
	}

	/** The view on a file's text. */
	public enum ETextViewOption {

		/** The text as stored. */
		UNFILTERED_CONTENT,

		/** The text without the filtered regions. */
		FILTERED_CONTENT
	}
}

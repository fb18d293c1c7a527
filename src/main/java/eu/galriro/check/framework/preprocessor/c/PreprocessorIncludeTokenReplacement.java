package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The replacement of a resolved "#include" directive.
 */
public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the included file (for system includes possibly an absolute path). */
	public final String uniformPathOfIncludedFile;

	/** Whether the included file is visible to users (e.g. can be linked to). */
	public final boolean includedFileIsVisible;

	/** Constructor. */
	public PreprocessorIncludeTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		super(originalTokensStartIndex, originalTokensEndIndex, replacementTokens, null, preprocessorUsageInformation);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}
}

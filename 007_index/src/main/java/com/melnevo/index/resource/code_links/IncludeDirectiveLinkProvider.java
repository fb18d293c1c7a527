/*
 * Turns include directives in C-preprocessed languages into links to the included file. It checks
 * the element's language and whether the preprocessor-expansions index exists. It then reads the
 * recorded expansions for the element's uniform path. For each include expansion whose included
 * file is visible, it maps the offset of the directive's first original token to an element
 * location for the included file's uniform path. Other kinds of expansion are ignored.
 */
package com.melnevo.index.resource.code_links;

import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Provides code links for the existing include directives within the given
 * {@link FormattedTokenElementInfo}, using {@link PreprocessorExpansionsIndex}.
 * If the preprocessor expansions index is not present, no link is set.
 */
public class IncludeDirectiveLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		boolean isLanguageWithIncludeDirectives = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES
				.contains(elementInfo.getLanguage());

		// Both guards return before any index is opened. Languages without a C preprocessor and
		// projects without this index therefore get no include links and cause no storage access.
		if (!isLanguageWithIncludeDirectives || !projectStorageSystem.hasIndex("preprocessor-expansions")) {
			return;
		}

		PreprocessorExpansionsIndex preprocessorExpansions = projectStorageSystem
				.openProjectIndex(PreprocessorExpansionsIndex.class, historyAccessOption);
		List<PreprocessorTokenReplacement> expansions = preprocessorExpansions
				.getExpansionsForUniformPath(elementInfo.getUniformPath());
		for (PreprocessorTokenReplacement expansion : expansions) {
			if (expansion instanceof PreprocessorIncludeTokenReplacement) {
				PreprocessorIncludeTokenReplacement includeExpansion = (PreprocessorIncludeTokenReplacement) expansion;

				// Only create a link if the included file is visible.
				if (includeExpansion.includedFileIsVisible) {

					String resolvedFile = includeExpansion.uniformPathOfIncludedFile;
					// originalTokensStartIndex is used as an index into this element's own token
					// list. The expansion's token indices must therefore refer to the same
					// sequence that getTokens returns.
					IToken firstIncludeToken = elementInfo.getTokens().get(expansion.originalTokensStartIndex);
					int linkSourceOffset = firstIncludeToken.getOffset();
					elementInfo.mapTokenToLocation(linkSourceOffset, new ElementLocation(resolvedFile));
				}
			}
		}
	}
}

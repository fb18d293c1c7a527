package com.melnevo.index.audit.analysis.copyrightlicense;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.comment_analysis.CommentAnalysisBase;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A change analysis step that updates the {@link CopyrightLicenseIndex} based on the {@link KeyDelta} of the
 * content index.
 */
public class CopyrightLicenseIndexUpdater extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CopyrightLicenseIndex index;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@Override
	public void execute() throws StorageException {
		// The delta and the content index must agree: a key reported as added or changed but
		// missing from the index fails the assertion.
		for (String key : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo tokenElementInfo = contentIndex.getTokenElement(key);
			CCSMAssert.isNotNull(tokenElementInfo, "Added or Changed Element does not exist in content index.");

			processAddedOrChangedFile(tokenElementInfo);
		}

		index.removeCopyrightLicenseInfo(contentDelta.getDeletedKeysAsStrings());
	}

	private void processAddedOrChangedFile(TokenElementInfo tokenElementInfo) throws StorageException {
		CopyrightLicenseInfo licenseInformation = getMostCriticalLicenseInformation(tokenElementInfo);

		// Removing when nothing is found clears an entry stored for an earlier revision of a file
		// that no longer has a license comment.
		if (licenseInformation != null) {
			index.setCopyrightLicenseInfo(tokenElementInfo.getUniformPath(), licenseInformation);
		} else {
			index.removeCopyrightLicenseInfo(tokenElementInfo.getUniformPath());
		}
	}

	/**
	 * Return the license information with the most critical license of all the comments in the given
	 * file.
	 */
	private static CopyrightLicenseInfo getMostCriticalLicenseInformation(TokenElementInfo tokenElementInfo) {
		List<IToken> mergedTokens = CommentAnalysisBase.unifyMultipleSingleLineComments(tokenElementInfo.getTokens());
		List<CopyrightLicenseInfo> licenseInfos = CollectionUtils.filterAndMap(mergedTokens,
				CopyrightLicenseIndexUpdater::isCopyrightComment,
				token -> createLicenseInfoElement(tokenElementInfo, token));
		if (licenseInfos.isEmpty()) {
			return null;
		}
		return Collections.min(licenseInfos);
	}

	private static CopyrightLicenseInfo createLicenseInfoElement(TokenElementInfo element, IToken token) {
		String comment = token.getText();

		return new CopyrightLicenseInfo(element.getUniformPath(), comment, ELicenseType.getLicenseType(comment),
				token.getLineNumber() + 1);
	}

	/**
	 * Return true if the token is a comment regarding copyright or license.
	 */
	private static boolean isCopyrightComment(IToken token) {
		if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			return false;
		}

		// The match is a case-insensitive substring test, so "Licensed under" qualifies because
		// "licensed" contains "license".
		String commentInLowerCase = token.getText().toLowerCase();
		return commentInLowerCase.contains("copyright") || commentInLowerCase.contains("license");
	}
}

package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This token element detail stores a Melnevo code scope name.
 */
@IndexValueClass
public class CodeScopeDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private final CodeScopeName codeScopeName;

	/**
	 * Stores the name as given; no null check is made here.
	 */
	public CodeScopeDetail(CodeScopeName codeScopeName) {
		this.codeScopeName = codeScopeName;
	}

	public CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	/**
	 * Returns the {@link CodeScopeName} of the code scope detail of the given {@link BasicTokenElementInfo}, or the
	 * default code scope if there is none.
	 *
	 * Logs an error if the token element points to a code file without a {@link CodeScopeDetail}.
	 */
	public static CodeScopeName getCodeScopeNameFromTokenElement(BasicTokenElementInfo tokenElementInfo) {
		// An absent detail is not an error in itself; the error is logged only for code paths, and
		// the default scope is returned either way.
		Optional<CodeScopeDetail> codeScopeDetail = tokenElementInfo.getFirstDetailOfType(CodeScopeDetail.class);

		if (codeScopeDetail.isEmpty()) {
			String uniformPathString = tokenElementInfo.getUniformPath();

			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
			// Architecture files live under code paths but carry no code scope, so they are
			// excluded from the error.
			if (uniformPath.isCodePath() && !UniformPathUtils.isArchitectureFile(uniformPathString)) {
				LOGGER.error("No code scope detail present for uniform code path '" +
						uniformPathString + "'. A missing code scope for a code path hints towards a code " +
						"location where token elements are written without explicit code scope assignment. " +
						"Please reach out to the Melnevo support or write a bug ticket as every code-related token " +
						"element should be assigned to a code scope.");
			}
		}

		// Callers always get a non-null scope name, even when the detail is missing.
		return codeScopeDetail.map(CodeScopeDetail::getCodeScopeName).orElse(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/** Creates a {@link CodeScopeDetail} for {@link CodeScopeAware#DEFAULT_CODE_SCOPE}. */
	public static CodeScopeDetail createForDefaultCodeScope() {
		return new CodeScopeDetail(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Verifies that the given {@link BasicTokenElementInfo} contains at least one {@link CodeScopeDetail} and logs an
	 * error otherwise.
	 */
	public static void verifyCodeScopeDetail(BasicTokenElementInfo tokenElement) {
		// The returned name is discarded; the call is made only for its logging side effect.
		getCodeScopeNameFromTokenElement(tokenElement);
	}
}

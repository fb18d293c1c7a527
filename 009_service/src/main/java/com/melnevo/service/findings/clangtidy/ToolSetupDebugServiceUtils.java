package com.melnevo.service.findings.clangtidy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers that read code-scope-aware values from trigger parameters, substituting an empty
 * default when a parameter is absent.
 */
public final class ToolSetupDebugServiceUtils {

	/**
	 * Loads the given trigger parameter as a code-scope-aware pair list, defaulting to an empty pair list.
	 */
	public static CodeScopeAware<PairList<String, String>> loadCodeScopeAwarePairListParameter(
			TriggerDescription.Parameters<String> triggerParameters, String parameterName,
			CodeScopeName codeScopeName) throws TypeConversionException {
		// The anonymous TypeReference subclass keeps the generic type
		// CodeScopeAware<PairList<String, String>> available at runtime for conversion; a plain
		// class literal would lose it.
		return ToolSetupDebugServiceUtils.loadParameter(triggerParameters, parameterName, codeScopeName, PairList.emptyPairList(), new TypeReference<>() {
		});
	}

	/**
	 * Loads the given trigger parameter as a code-scope-aware list, defaulting to an empty list.
	 */
	public static CodeScopeAware<List<String>> loadCodeScopeAwareListParameter(
			TriggerDescription.Parameters<String> triggerParameters, String parameterName,
			CodeScopeName codeScopeName) throws TypeConversionException {
		// The empty default is wrapped only for the given code scope, not for every scope.
		return ToolSetupDebugServiceUtils.loadParameter(triggerParameters, parameterName, codeScopeName, Collections.emptyList(), new TypeReference<>() {
		});
	}

	/**
	 * Loads the given trigger parameter as a code-scope-aware string, defaulting to an empty string.
	 */
	public static CodeScopeAware<String> loadStringParameter(
			TriggerDescription.Parameters<String> triggerParameters, String parameterName,
			CodeScopeName codeScopeName) throws TypeConversionException {
		// An absent parameter becomes "" for the given code scope rather than null.
		return ToolSetupDebugServiceUtils.loadParameter(triggerParameters, parameterName, codeScopeName, "", new TypeReference<>() {
		});
	}

	/**
	 * Loads the given trigger parameter with the given type. If it is absent, the default value is returned for the
	 * given code scope.
	 */
	private static <T> CodeScopeAware<T> loadParameter(TriggerDescription.Parameters<String> triggerParameters,
													   String parameterName, CodeScopeName codeScopeName,
													   T defaultValue, TypeReference<CodeScopeAware<T>> type)
			throws TypeConversionException {
		// Only a missing parameter falls back to the default; a present value that cannot be
		// converted to the target type throws TypeConversionException.
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(parameterName);
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, defaultValue);
		}
		return parameter.get().as(type);
	}

	/**
	 * Instantiation always throws, so this class is used only through its static methods.
	 */
	private ToolSetupDebugServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}

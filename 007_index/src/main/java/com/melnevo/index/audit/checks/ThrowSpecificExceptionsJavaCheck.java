/*
 * Reports Java throw statements of specific exceptions, except inside methods that carry one of
 * the configured annotations. The option set is normalized in initialize, and skipMethod compares
 * each method's annotation names against that normalized set.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.JavaThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for specific thrown java exceptions.
 */
@Check(name = "Throw of specific exception in Java", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowSpecificExceptionsJavaCheck extends JavaThrowExceptionCheckBase {

	/** Set of method annotation names used to filter blocks */
	@CheckOption(name = "Throw of specific exception: Method annotation filter", description = "The check will be disabled if the method is annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

	@Override
	protected String getFindingMessage(List<IToken> name) {
		// The message is fixed; the name tokens are not used.
		return "Throw of specific exception ";
	}

	// Each configured name is trimmed before the '@' is stripped, so an entry with spaces such as
	// ' @Test' also loses its '@'. Because the result is collected into a set, duplicate names
	// collapse into a single entry.
	@Override
	public void initialize() {
		// remove potential @ of annotation names
		filteredMethodAnnotations = filteredMethodAnnotations.stream().map(String::trim)
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	@Override
	public boolean skipMethod(ShallowEntity method) {
		List<ShallowEntity> annotations = CLikeLanguageFeatureParserBase.getAnnotations(method);

		// The method is skipped as soon as any one of its annotation names is in the set, so a
		// method with no annotations is never skipped.
		return annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains);
	}

	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClass) {
		// A finding is raised unless the Java parser counts the class as generic.
		return !LanguageFeatureParser.JAVA.isGenericExceptionClass(exceptionClass);

	}

}

/*
 * Holds a regular expression selecting the project IDs whose test coverage may be cross-annotated
 * into this project, and checks it. validate compiles the stored pattern only to detect syntax
 * errors, returning a message on failure and null otherwise; an empty pattern is accepted
 * unchecked.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Defines which projects should be used for cross-annotating. */
@Option(id = CrossAnnotationProjectsOption.OPTION_ID, name = CrossAnnotationProjectsOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.CROSS_ANNOTATION_PROJECTS)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class CrossAnnotationProjectsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option ID. */
	public static final String OPTION_ID = "cross-annotation-projects";

	/** Option name. */
	public static final String OPTION_NAME = "Cross Annotation Projects";

	/**
	 * The serialized key is "crossAnnotationProjects", not the field name, so stored and exported
	 * data must use that key.
	 */
	@JsonProperty("crossAnnotationProjects")
	@OptionFieldDescription(name = "Project IDs available for TGA cross-annotation (regex)", description = "Regular expression that matches all project IDs (not project names!) that should be available "
			+ "for cross-annotation in this project's Test Gap analysis views. This allows users of this project to apply "
			+ "the test coverage from the matched projects. E.g. foo.* to match all project IDs starting with foo or A.1 to match both AE1 and AT1.")
	public String crossAnnotationPattern = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty pattern skips compilation and counts as valid.
		if (!StringUtils.isEmpty(crossAnnotationPattern)) {
			try {
				// The compiled Pattern is discarded; compiling serves only as a syntax check.
				Pattern.compile(crossAnnotationPattern);
			} catch (PatternSyntaxException e) {
				// For example, "foo(" fails with an unclosed group, and the message echoes the
				// pattern before the exception's detail.
				return "Invalid pattern: " + crossAnnotationPattern + ". " + e.getMessage();
			}
		}
		// A null result signals a valid option.
		return null;
	}
}

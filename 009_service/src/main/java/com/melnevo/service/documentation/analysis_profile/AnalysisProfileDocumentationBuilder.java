/*
 * Builds a documentation tree for one analysis profile, all inside the constructor. For each
 * quality indicator it asks a tool-specific group builder to document each analysis group. It
 * keeps only groups whose builder returned a non-null result and drops indicators left with no
 * groups. The configuration, made of the template and the check info map, is created first because
 * every group builder receives it and the tool lookup reads its template. Afterwards the finished
 * ProfileDocumentation is only read back through the getter.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.documentation.DocumentationBuilderException;

import eu.galriro.check.framework.core.CheckInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** This class builds the documentation for the analysis profiles. */
public class AnalysisProfileDocumentationBuilder {

	private final ProfileDocumentation profileDocumentation;
	private final AnalysisProfileDocumentationBuilderConfiguration configuration;

	/** Constructor to initialize the class variables. */
	public AnalysisProfileDocumentationBuilder(AnalysisProfile profile,
			ConfigurationTemplate template,
			Map<String, CheckInfo> checkInfoMap) throws DocumentationBuilderException {

		// Must be assigned before buildQualityIndicatorsDoc runs, because getGroupDocBuilder reads
		// the template from this field; swapping these two lines would make that lookup read a
		// still-null configuration.
		configuration = new AnalysisProfileDocumentationBuilderConfiguration(template, checkInfoMap);
		profileDocumentation = new ProfileDocumentation(profile, buildQualityIndicatorsDoc(profile));
	}

	/** Builds {@link QualityIndicatorDocumentation} for all {@link QualityIndicator}s. */
	private List<QualityIndicatorDocumentation> buildQualityIndicatorsDoc(AnalysisProfile profile)
			throws DocumentationBuilderException {
		List<QualityIndicatorDocumentation> qualityIndicatorDocumentations = new ArrayList<>();
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			List<GroupDocumentation> analysisGroupDocumentations = buildAnalysisGroupDocs(qualityIndicator);

			/* check whether the quality indicator has any analysis groups with at least one finding */
			if (!analysisGroupDocumentations.isEmpty()) {
				qualityIndicatorDocumentations.add(new QualityIndicatorDocumentation(qualityIndicator,
						analysisGroupDocumentations));
			}
		}
		// The list may be empty; the profile documentation is still constructed with it.
		return qualityIndicatorDocumentations;
	}

	/**
	 * Builds {@link GroupDocumentation} for all {@link AnalysisGroup}s of a quality
	 * indicator.
	 */
	private List<GroupDocumentation> buildAnalysisGroupDocs(QualityIndicator qualityIndicator)
			throws DocumentationBuilderException {
		List<GroupDocumentation> analysisGroupDocumentations = new ArrayList<>();
		for (AnalysisGroup group : qualityIndicator.getGroups()) {
			// A fresh builder is created for every group, chosen by that group's analysis tool.
			GroupDocumentationBuilderBase groupDocBuilder = getGroupDocBuilder(group);
			GroupDocumentation analysisGroupDocumentation = groupDocBuilder.buildAnalysisGroupDocumentation(group);
			// A null result means the builder had nothing to document for this group, so the group
			// is left out.
			if (analysisGroupDocumentation != null) {
				analysisGroupDocumentations.add(analysisGroupDocumentation);
			}
		}
		return analysisGroupDocumentations;
	}

	private GroupDocumentationBuilderBase getGroupDocBuilder(AnalysisGroup group) {
		EAnalysisTool tool = AnalysisProfileUtils.getAnalysisTool(group, configuration.getTemplate());
		// Only CODE_INSPECTOR gets its own builder; every other tool value falls through to the
		// default builder.
		return switch (tool) {
			case CODE_INSPECTOR -> {
				yield new CodeInspectorGroupDocumentationBuilder(configuration);
			}
			default -> {
				yield new DefaultGroupDocumentationBuilder(configuration);
			}
		};
	}

	/**
	 * @return The documentation of the {@link AnalysisProfile}
	 */
	public ProfileDocumentation getAnalysisProfileDoc() {
		return profileDocumentation;
	}

}

package com.melnevo.index.dependencies.hana_view;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts the dependencies of a SAP HANA view on other views. A view names the views it reads as data sources by
 * their repository URI ({@code <resourceUri>/package/calculationviews/NAME</resourceUri>}); the last segment is the
 * name of the view (see {@link HanaViewTypeExtractor}). Only names known to the type lookup are dependencies.
 */
public class HanaViewDependencyExtractor extends DependencyExtractorBase {

	/** Matches the repository URI of a referenced view, with the URI as group 1. */
	private static final Pattern RESOURCE_URI_PATTERN = Pattern.compile("<resourceUri>\\s*([^<]+?)\\s*</resourceUri>");

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		String text = tokenElementInfo.getText();
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		Matcher matcher = RESOURCE_URI_PATTERN.matcher(text);
		while (matcher.find()) {
			String uri = matcher.group(1);
			String viewName = uri.substring(uri.lastIndexOf('/') + 1);
			if (!viewName.isEmpty() && typeLookupEnvironment.isKnownType(viewName)) {
				dependencies.add(viewName, createLocation(text, matcher.start(1), matcher.end(1)));
			}
		}
		return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
	}

	/** Creates the location of the given text region (end exclusive), with 1-based lines. */
	private TextRegionLocation createLocation(String text, int startOffset, int endOffset) {
		int startLine = 1 + countLineBreaks(text, 0, startOffset);
		int endLine = startLine + countLineBreaks(text, startOffset, endOffset);
		return new TextRegionLocation(uniformPath, startOffset, endOffset - 1, startLine, endLine);
	}

	private static int countLineBreaks(String text, int from, int to) {
		int count = 0;
		for (int i = from; i < to; i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}
}

/*
 * Builds a Markdown-style feature listing and returns it as plain text. getFeatures writes into
 * one shared PrintWriter that wraps a StringWriter, always in this order: supported languages,
 * infrastructure connectors grouped by type, built-in analyses grouped by analysis group, and
 * analysis tools grouped by category. Headings use "# " for sections and "## " for subsections,
 * and items use "- name" or "- name: details". The requested language set filters the language
 * list, the configuration template and the tools. Unless experimental output is requested, three
 * overloads of isExcludedExperimental drop incubator classes, the groups that reference them, and
 * EXPERIMENTAL configuration items.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.EAnalysisToolCategory;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The resource path ends in ".md" because the body is Markdown, even though it is served as
 * text/plain; ApiBase provides getGlobalStorageSystem for the analysis section.
 */
@Path("api/feature-list.md")
public class FeatureListService extends ApiBase {

	/**
	 * Needs no permission and takes no project, so the listing depends only on the registered
	 * configurations, the query flags and the languages.
	 */
	@GET
	@Operation(summary = "Get features", description = "Generates a list of features from the registered configurations.", tags = "Miscellaneous")
	@RequiresNoPermission
	@Produces("text/plain")
	public String getFeatures(
			@Parameter(description = "Allows to include experimental features.") @QueryParam("experimental") boolean includeExperimental,
			@Parameter(description = "The languages for which the features should be listed.") @QueryParam("language") Set<ELanguage> includedLanguages)
			throws ProjectConfigurationException {
		// An absent "language" query parameter reaches this method as an empty set, which is
		// filled in place with the user-visible languages. The injected set must therefore be
		// modifiable.
		if (includedLanguages.isEmpty()) {
			includedLanguages.addAll(Arrays.asList(ELanguage.getUserVisibleLanguages()));
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		appendLanguagesSection(writer, includedLanguages);
		appendInfrastructureSection(writer, includeExperimental);
		appendAnalysisSection(writer, includeExperimental, includedLanguages);
		appendToolsSection(writer, includedLanguages);
		// Closing before reading makes sure the returned string holds all four sections.
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Languages appear in the order of getSupportedLanguages, not in request order, and requested
	 * languages that are not supported are silently dropped.
	 */
	private static void appendLanguagesSection(PrintWriter writer,
			Set<ELanguage> languages) {
		printSectionCaption(writer, "Supported Languages");

		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language)) {
				printItem(writer, language.getReadableName());
			}
		}

		writer.println();
	}

	private static void appendInfrastructureSection(PrintWriter writer,
			boolean includeExperimental) {
		printSectionCaption(writer, "Supported Development Infrastructure");

		// Every registered connector descriptor is bucketed by connector type. Experimental ones
		// are skipped by checking the package of their class.
		List<ConnectorDescriptorBase> connectors = ConfigRegistry.getInstance().createAllDescriptors();
		ListMap<EConnectorType, ConnectorDescriptorBase> connectorsByType = new ListMap<>();
		for (ConnectorDescriptorBase connector : connectors) {
			if (isExcludedExperimental(includeExperimental, connector.getClass())) {
				continue;
			}
			connectorsByType.add(connector.getConnectorType(), connector);
		}

		// printSectionCaption has already written one blank line, so this leaves two blank lines
		// before the first subsection.
		writer.println();
		// Only allowed connector types are listed, in their declared order. A type with no
		// remaining connectors yields a null or empty bucket, and appendConnectorSubsection prints
		// nothing for it.
		for (EConnectorType type : EConnectorType.getAllowedConnectorTypes()) {
			appendConnectorSubsection(writer, connectorsByType.getCollection(type), type.displayName);
		}
	}

	private static void appendConnectorSubsection(PrintWriter writer,
			List<? extends ConnectorDescriptorBase> connectors,
			String caption) {
		// Returns before the caption is printed, so empty types leave no heading behind.
		if (connectors == null || connectors.isEmpty()) {
			return;
		}

		printSubsectionCaption(writer, caption);

		for (ConnectorDescriptorBase connector : connectors) {
			String name = connector.getName();
			// With a URL the name becomes a Markdown link, for example name "X" and URL "U" give
			// "[X](U)". Without a URL it stays plain text.
			if (connector.getUrl() != null) {
				name = "[" + name + "](" + connector.getUrl() + ")";
			}
			printItem(writer, name, connector.getDescription());
		}
		writer.println();
	}

	private void appendAnalysisSection(PrintWriter writer, boolean includeExperimental, Set<ELanguage> languages)
			throws ProjectConfigurationException {

		// The template is built for the requested languages with an empty tool set, so its groups
		// reflect languages only.
		ConfigurationTemplate template =
				ConfigRegistry.getInstance().createConfigurationTemplate(languages, EnumSet.noneOf(EAnalysisTool.class),
						getGlobalStorageSystem());

		printSectionCaption(writer, "Built-in Analyses");

		// A group is dropped as a whole if any configuration it references lives in an incubator
		// package.
		for (AnalysisGroupDescriptor analysisGroup : template.getAnalysisGroups()) {
			if (isExcludedExperimental(includeExperimental, analysisGroup)) {
				continue;
			}
			// Inside a kept group, individual items are filtered again by their visibility.
			appendAnalysisGroupSubsection(writer, includeExperimental, analysisGroup);
		}
	}

	private static void appendAnalysisGroupSubsection(PrintWriter writer, boolean includeExperimental,
			AnalysisGroupDescriptor analysisGroup) {
		printSubsectionCaption(writer, analysisGroup.getName());

		for (ConfigurationItemBase configurationItem : analysisGroup.getConfigurationItems()) {
			if (isExcludedExperimental(includeExperimental, configurationItem)) {
				continue;
			}
			printItem(writer, configurationItem.getName(), configurationItem.getDescription());
		}

		writer.println();
	}

	private static void appendToolsSection(PrintWriter writer,
			Set<ELanguage> languages) {
		// Keeps only tools that are available and support at least one requested language. Each
		// tool is bucketed under its category.
		ListMap<EAnalysisToolCategory, EAnalysisTool> toolsByCategory = new ListMap<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			if (tool.isAvailableAndSupportsOneOf(languages)) {
				toolsByCategory.add(tool.getCategory(), tool);
			}
		}

		printSectionCaption(writer, "Supported Analysis Tools");

		for (EAnalysisToolCategory category : EAnalysisToolCategory.values()) {
			// The INTERNAL category is never listed. The other categories follow enum order and
			// are skipped when they are empty.
			if (category != EAnalysisToolCategory.INTERNAL) {
				appendToolsCategorySubsection(writer, category, languages, toolsByCategory.getCollection(category));
			}
		}
	}

	private static void appendToolsCategorySubsection(PrintWriter writer, EAnalysisToolCategory category,
			Set<ELanguage> languages,
			List<EAnalysisTool> tools) {
		if (tools == null || tools.isEmpty()) {
			return;
		}

		printSubsectionCaption(writer, category.getName());

		for (EAnalysisTool tool : tools) {
			// Each tool is shown as a Markdown link, and its details are the comma-separated
			// readable names of the requested languages it supports.
			printItem(writer, "[" + tool.getReadableName() + "](" + tool.getUrl() + ")", getLanguages(languages, tool));
		}

		writer.println();
	}

	/**
	 * Tests the tool against one language at a time, in supported-language order. For example, a
	 * request for two languages where the tool supports only one yields just that one name with no
	 * separator.
	 */
	private static String getLanguages(Set<ELanguage> languages, EAnalysisTool tool) {
		List<String> languageNames = new ArrayList<>();
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language) &&
					tool.isAvailableAndSupportsOneOf(EnumSet.of(language))) {
				languageNames.add(language.getReadableName());
			}
		}
		return StringUtils.concat(languageNames, ", ");
	}

	private static void printSectionCaption(PrintWriter writer,
			String caption) {
		writer.println("# " + caption);
		writer.println();
	}

	private static void printSubsectionCaption(PrintWriter writer,
			String caption) {
		writer.println("## " + caption);
	}

	private static void printItem(PrintWriter writer,
			String name) {
		printItem(writer, name, null);
	}

	/**
	 * A null details value prints "- name". Otherwise it prints "- name: details", so "Foo" with
	 * "bar" gives "- Foo: bar".
	 */
	private static void printItem(PrintWriter writer,
			String name,
			String details) {
		if (details == null) {
			writer.println("- " + name);
		} else {
			writer.println("- " + name + ": " + details);
		}
	}

	/**
	 * Matches on the fully qualified class name, so a class such as a.incubator.B is excluded and
	 * a.incubatorx.B is not.
	 */
	private static boolean isExcludedExperimental(boolean includeExperimental, Class<?> classToCheck) {
		return !includeExperimental && classToCheck.getName().contains(".incubator.");
	}

	/**
	 * Returns false right away when experimental output is wanted, which avoids resolving the
	 * referenced configurations. Otherwise it checks them with an empty tool set, the same one the
	 * template uses.
	 */
	private static boolean isExcludedExperimental(boolean includeExperimental,
			AnalysisGroupDescriptor analysisGroup) throws ProjectConfigurationException {
		if (includeExperimental) {
			return false;
		}
		for (AnalysisConfigurationBase configuration :
				analysisGroup.getReferencedConfigurations(EnumSet.noneOf(EAnalysisTool.class))) {
			if (isExcludedExperimental(includeExperimental, configuration.getClass())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExcludedExperimental(boolean includeExperimental,
			ConfigurationItemBase configurationItem) {
		return !includeExperimental && configurationItem.getVisibility() == ConfigExposed.EConfigVisibility.EXPERIMENTAL;
	}

}

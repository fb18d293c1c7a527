/*
 * Reads the source of an ABAP dictionary object and records which other dictionary objects it
 * refers to. extractDependencies resets the shared elementText and dependencyCollection.
 * parseDdicSource then blanks annotation text, isolates the body of the define statement and cuts
 * it into semicolon-ended statements. The object type taken from the uniform path selects one
 * extract method, which decides which assigned types count as dependencies and which object types
 * they may resolve to. addDependency reads the text at each location and skips ABAP built-ins, and
 * the result is one TypeDependencies entry for the element itself.
 */
package com.melnevo.index.dependencies.abap.ddic;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.abap.AbapDependencyCollection;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts dependencies from ABAP DDIC entities. */
public class AbapDdicDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Pattern ANNOTATION_PATTERN = Pattern.compile("(?m)^[^@]*@(.*?)\\s*$");
	/**
	 * Matched against the whole text with DOTALL, so group 1 runs from the brace after 'define
	 * <word> <name>' to the last closing brace, which may be followed only by whitespace.
	 */
	private static final Pattern DEFINITION_CONTENT_PATTERN = Pattern
			.compile("(?s)(?m)^.*define\\s+\\w+\\s+\\S+\\s*\\{(.*)\\}\\s*");
	/**
	 * Group 1 is the text before each semicolon; text after the last semicolon forms no statement.
	 */
	private static final Pattern DEFINTIION_STATMENT_SPLIT_PATTERN = Pattern.compile("([^;]*);");

	/**
	 * Kinds for which a data element or table type records no dependency.
	 */
	private static final Set<String> BUILT_IN_TYPE_KINDS = new HashSet<>(Arrays.asList("any", "object", "data",
			"pre_defined"));

	/**
	 * Replaced at the start of every extractDependencies call; the helpers fill it, so they only
	 * work after that reset.
	 */
	private AbapDependencyCollection dependencyCollection;

	/**
	 * Unfiltered source of the current element; every location built during parsing indexes into
	 * it.
	 */
	private String elementText;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				dependencyExtractionIndexes.abapThirdPartyPathsIndex);
		elementText = tokenElementInfo.getText();

		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);
		List<DdicFieldDefinitionStatement> definitionStatements = parseDdicSource();
		// Object types without a case run no extraction step.
		switch (ownElementName.getObjectType()) {
		case TABL, STRU -> extractDependenciesFromTableOrStructure(definitionStatements);
		case DOMA -> extractDependenciesFromDomain(definitionStatements);
		case DTEL -> extractDependencyFromDataElementsOrRowTypes(definitionStatements, "type");
		case TTYP -> extractDependencyFromDataElementsOrRowTypes(definitionStatements, "row_type");
		case VIEW -> extractDependencyFromViews(definitionStatements);
		}

		return Collections
				.singletonList(new TypeDependencies(ownElementName.getUniqueName(), dependencyCollection.getDependencies()));
	}

	private List<DdicFieldDefinitionStatement> parseDdicSource() {
		List<DdicFieldDefinitionStatement> definitionStatements = new ArrayList<>();
		// Annotation text is replaced by underscores of equal length, so offsets found in
		// filteredText still point at the same characters of elementText, which getTextAtRegion
		// reads.
		String filteredText = filterAnnotations(elementText);
		Matcher m = DEFINITION_CONTENT_PATTERN.matcher(filteredText);
		if (!m.matches()) {
			LOGGER.warn(uniformPath + " is not a ABAP DDIC content.");
			return definitionStatements;
		}
		String content = m.group(1);
		// Added to each statement's bounds to turn them into offsets into the whole text.
		int contentOffset = m.start(1);
		// Example: for 'define table ztab { key a : b; c : d; }' the body yields the statements '
		// key a : b' and ' c : d'.
		m = DEFINTIION_STATMENT_SPLIT_PATTERN.matcher(content);
		while (m.find()) {
			definitionStatements.add(new DdicFieldDefinitionStatement(uniformPath, filteredText, m.start(1)
					+ contentOffset, m.end(1) + contentOffset));
		}
		return definitionStatements;
	}

	/**
	 * Filters out the text in annotations with underscores, to make sure that no
	 * names in annotations are found.
	 */
	/* package */ static String filterAnnotations(String unfilteredText) {
		Matcher matcher = ANNOTATION_PATTERN.matcher(unfilteredText);
		StringBuilder filteredText = new StringBuilder();
		int currentOffset = 0;
		while (matcher.find()) {
			filteredText.append(unfilteredText.substring(currentOffset, matcher.start(1)));
			// Example: '@Label : x' becomes '@_________', keeping the '@' and the length, so the
			// annotation's colon cannot look like a field assignment.
			filteredText.append(StringUtils.fillString(matcher.group(1).length(), '_'));
			currentOffset = matcher.end(1);
		}
		filteredText.append(unfilteredText.substring(currentOffset));
		return filteredText.toString();
	}

	private void extractDependencyFromViews(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}
	}

	private void extractDependencyFromDataElementsOrRowTypes(List<DdicFieldDefinitionStatement> definitionStatements,
			String typeFieldName) throws StorageException {
		// If a field occurs more than once, the value from its last statement is kept.
		String kind = null;
		TextRegionLocation typeLocation = null;
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("kind".equals(fieldDefinitionStatement.getFieldName())) {
				kind = getTextAtRegion(fieldDefinitionStatement.getAssignedType());
			}
			if (typeFieldName.equals(fieldDefinitionStatement.getFieldName())) {
				typeLocation = fieldDefinitionStatement.getAssignedType();
			}
		}
		// A missing kind records nothing. The built-in check is case-sensitive, while 'doma'
		// matches DOMA in any case and narrows the target to domains. Any other kind allows all
		// DDIC data types.
		if (kind != null && !BUILT_IN_TYPE_KINDS.contains(kind)) {
			if (EAbapObjectType.DOMA.name().equalsIgnoreCase(kind)) {
				addDependency(typeLocation, EnumSet.of(EAbapObjectType.DOMA));
			} else {
				addDependency(typeLocation, EAbapObjectType.ALL_DDIC_DATA_TYPES);
			}
		}
	}

	private void extractDependenciesFromTableOrStructure(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement definitionStatement : definitionStatements) {
			// getForeignKeyTable returns null for statements without a foreign key clause, and
			// addDependency skips that null.
			addDependency(definitionStatement.getAssignedType(), EnumSet.of(EAbapObjectType.DTEL));
			addDependency(definitionStatement.getForeignKeyTable(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
		}
	}

	private void extractDependenciesFromDomain(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("value_table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
				// Only the first value_table statement counts.
				return;
			}
		}
	}

	private void addDependency(TextRegionLocation typeLocation, EnumSet<EAbapObjectType> possibleObjectTypes)
			throws StorageException {
		// Null comes from a statement that matched neither the assignment nor the foreign key
		// pattern.
		if (typeLocation == null) {
			return;
		}
		String dependencyText = getTextAtRegion(typeLocation);
		// Example: 'abap.char(10)' starts with 'ABAP.' once upper-cased and is not recorded.
		if (!isAbapBuiltInType(dependencyText)) {
			dependencyCollection.addDependency(dependencyText, typeLocation, possibleObjectTypes);
		}
	}

	private static boolean isAbapBuiltInType(String dependencyText) {
		return dependencyText.toUpperCase().startsWith("ABAP.");
	}

	private String getTextAtRegion(TextRegionLocation location) {
		// Raw offsets index the unfiltered text, which filtering never lengthens or shortens.
		return elementText.substring(location.getRawStartOffset(), location.getRawEndOffset());
	}
}

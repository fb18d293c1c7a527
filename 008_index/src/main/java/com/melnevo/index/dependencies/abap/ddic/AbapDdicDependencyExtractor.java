package com.melnevo.index.dependencies.abap.ddic;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.abap.AbapDependencyCollection;
import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;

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
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies from ABAP DDIC source text. The per-call fields are reset at the start of
 * every extraction, so one instance must not run two extractions at the same time.
 */
public class AbapDdicDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Matches an annotation, capturing everything after the '@' up to the end of the line. */
	private static final Pattern ANNOTATION_PATTERN = Pattern.compile("(?m)^[^@]*@(.*?)\\s*$");

	/** Matches content between the definition itself and the definition body. */
	private static final Pattern DEFINITION_CONTENT_PATTERN = Pattern
			.compile("(?s)(?m)^.*define\\s+\\w+\\s+\\S+\\s*\\{(.*)\\}\\s*");

	/**
	 * Splits the DDIC content into parts, each terminated by a semicolon.
	 */
	private static final Pattern DEFINTIION_STATMENT_SPLIT_PATTERN = Pattern.compile("([^;]*);");

	/**
	 * A list of all built-in types for data elements, so that we can not record a
	 * dependency to them.
	 */
	private static final Set<String> BUILT_IN_TYPE_KINDS = new HashSet<>(Arrays.asList("any", "object", "data",
			"pre_defined"));

	/**
	 * Rebuilt for each element in extractDependencies; it collects the dependencies that are
	 * returned for that element.
	 */
	private AbapDependencyCollection dependencyCollection;

	/** The original text of the element as given to the {@link #extractDependencies} method. */
	private String elementText;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Both fields are reassigned here before any helper reads them, because the helpers depend
		// on state from the current element only.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				dependencyExtractionIndexes.abapThirdPartyPathsIndex);
		elementText = tokenElementInfo.getText();

		// The object type comes from the path, not from the text, so an element whose text cannot
		// be parsed still gets dispatched by its type.
		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);

		List<DdicFieldDefinitionStatement> definitionStatements = parseDdicSource();

		switch (ownElementName.getObjectType()) {
		case TABL:
		case STRU:
			// in tables and structures we will record a dependency for every assigned data
			// type and for every foreign key table
			extractDependenciesFromTableOrStructure(definitionStatements);
			break;
		case DOMA:
			// in domains we will record a dependency for every assigned value table.
			extractDependenciesFromDomain(definitionStatements);
			break;
		case DTEL:
			// in data elements, if the "kind" is "domain" we will record a dependency to the
			// defining domain otherwise we want a dependency record the "kind" dependent
			// data type type.
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "type");
			break;
		case TTYP:
			// in row types, if the "kind" is "domain" we will record a dependency to the
			// defining domain otherwise we want a dependency record the "kind" dependent
			// data type row_type.
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "row_type");
			break;
		case VIEW:
			// in views, we want to record a dependency for every mentioned table
			extractDependencyFromViews(definitionStatements);
			break;
		default:
			// When the object type is not handled we do not want to record any dependency,
			// so the dependency list stays empty.
			// The result will still include a TypeDependency record. This way we know that
			// this element was indexed even it does not contain any dependency to e.g.
			// Tables or structures.
			break;
		}

		// Exactly one record is always returned, even when it has no dependencies, so the element
		// still counts as indexed.
		return Collections.singletonList(new TypeDependencies(ownElementName.getUniqueName(),
				dependencyCollection.getDependencies()));
	}

	/**
	 * Parses the element text in to it's DDIC definition statements. This method
	 * also filters annotations from the text, as they do not contain important
	 * information about the narrowing and widening of data types.
	 */
	private List<DdicFieldDefinitionStatement> parseDdicSource() {
		List<DdicFieldDefinitionStatement> definitionStatements = new ArrayList<>();

		// The annotations are blanked before matching because an '@' line could contain braces or
		// semicolons that would throw off the definition and statement patterns.
		String filteredText = filterAnnotations(elementText);

		Matcher m = DEFINITION_CONTENT_PATTERN.matcher(filteredText);
		// If the text has no "define <kind> <name> { ... }" shape, an empty list is returned and
		// every branch then records no dependency.
		if (!m.matches()) {
			LOGGER.warn(uniformPath + " is not a ABAP DDIC content.");
			return definitionStatements;
		}

		String content = m.group(1);
		// Statement offsets are relative to the extracted body, so the body's start is added to
		// turn them into offsets in the whole text.
		int contentOffset = m.start(1);
		m = DEFINTIION_STATMENT_SPLIT_PATTERN.matcher(content);

		// Trailing text after the last semicolon is not a statement and is dropped. An empty part
		// between two semicolons still produces a statement.
		while (m.find()) {
			definitionStatements.add(
					new DdicFieldDefinitionStatement(uniformPath, filteredText, m.start(1) + contentOffset, m.end(1)
							+ contentOffset));
		}

		return definitionStatements;
	}

	/**
	 * Filters annotations from the given text. Whenever an annotation is
	 * encountered, the annotation content is replaced with the same number of
	 * underscore characters. This way it is ensured that locations still point to
	 * a usable location in the unmodified text.
	 */
	/* package */ static String filterAnnotations(String unfilteredText) {
		// The pattern is multiline, so each line with an '@' is one match. Everything from the
		// first '@' to the end of the line, minus trailing whitespace, is replaced. For example, "
		// @A.b: 'x'" becomes "  @__________". The text keeps its length, so offsets into the
		// filtered text stay valid in elementText.
		Matcher matcher = ANNOTATION_PATTERN.matcher(unfilteredText);

		StringBuilder filteredText = new StringBuilder();
		int currentOffset = 0;
		while (matcher.find()) {
			filteredText.append(unfilteredText.substring(currentOffset, matcher.start(1)));
			filteredText.append(StringUtils.fillString(matcher.group(1).length(), '_'));
			currentOffset = matcher.end(1);
		}

		// Text after the last annotation is copied as it is. If there are no annotations, the
		// output equals the input.
		filteredText.append(unfilteredText.substring(currentOffset));
		return filteredText.toString();
	}

	/**
	 * Records for every mentioned table a dependency. There is no need to filter
	 * join conditions or so.
	 */
	private void extractDependencyFromViews(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}
	}

	/**
	 * Records a dependency to the domain given in the field {@code typeFieldName}
	 * if this is a domain based data element / row type. Otherwise will record a
	 * dependency to the underlying data type given in the field
	 * {@code typeFieldName}.
	 * 
	 * @param definitionStatements
	 *            The parsed definition statements.
	 * @param typeFieldName
	 *            The field name for which to look for the assigned type. Can either
	 *            be type or row_type.
	 * @throws StorageException
	 *             If adding the dependency fails.
	 */
	private void extractDependencyFromDataElementsOrRowTypes(List<DdicFieldDefinitionStatement> definitionStatements,
			String typeFieldName) throws StorageException {
		// If "kind" or the type field appears more than once, the last one wins. If the type field
		// is missing, typeLocation stays null and addDependency does nothing.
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

		// skip if no kind has been given or if this is a ABAP built-in type
		if (kind == null || BUILT_IN_TYPE_KINDS.contains(kind)) {
			return;
		}

		// Only the domain comparison ignores case.
		if (EAbapObjectType.DOMA.name().equalsIgnoreCase(kind)) {
			// is kind based on a domain, we will add a dependency to the domain
			addDependency(typeLocation, EnumSet.of(EAbapObjectType.DOMA));
		} else {
			// is the kind based on a data element / table type we do not known the exact
			// type but it is a DDIC type
			addDependency(typeLocation, EAbapObjectType.ALL_DDIC_DATA_TYPES);
		}
	}

	/**
	 * Records a dependency to every assigned data type and every foreign key table.
	 */
	private void extractDependenciesFromTableOrStructure(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement definitionStatement : definitionStatements) {
			// Statements without a type or foreign key table give null locations, which
			// addDependency skips.
			addDependency(definitionStatement.getAssignedType(), EAbapObjectType.ALL_DDIC_DATA_TYPES);
			addDependency(definitionStatement.getForeignKeyTable(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
		}
	}

	/**
	 * Records a dependency to every mentioned value table.
	 */
	private void extractDependenciesFromDomain(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("value_table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);

				// Ignore everything that follows, there should be only one mentioned value table
				// field.
				return;
			}
		}

	}

	/**
	 * Takes a text location of a DDIC statement and records a dependency to this
	 * element name, using the possible object types in order to find a matching
	 * path for the named element. Built-in ABAP types are skipped.
	 */
	private void addDependency(TextRegionLocation typeLocation, EnumSet<EAbapObjectType> possibleObjectTypes)
			throws StorageException {
		// A null location means the statement has no such part, which happens in the normal case,
		// so the dependency is simply skipped.
		if (typeLocation == null) {
			return;
		}

		String dependencyText = getTextAtRegion(typeLocation);
		if (!isAbapBuiltInType(dependencyText)) {
			dependencyCollection.addDependency(dependencyText, typeLocation, possibleObjectTypes);
		}
	}

	/**
	 * Checks if the given type is an ABAP built in type. It is possible to reference
	 * built-in types like <code>abap.char(5)</code>. For ABAP those types do not
	 * have to be linked to the global type table. Therefore, when the given type
	 * starts with <code>abap.</code> this method will return <code>true</code>.
	 */
	private static boolean isAbapBuiltInType(String dependencyText) {
		// The check ignores case, so "ABAP.char(5)" and "abap.char(5)" are both skipped.
		return dependencyText.toUpperCase().startsWith("ABAP.");
	}

	/**
	 * Returns the original text inside a ABAP DDIC element at the specific region.
	 */
	private String getTextAtRegion(TextRegionLocation location) {
		// elementText and the filtered text have the same length, so offsets taken from the
		// filtered text can be used here. For annotation regions, however, this returns the
		// original annotation text rather than underscores.
		return elementText.substring(location.getRawStartOffset(), location.getRawEndOffset());
	}
}

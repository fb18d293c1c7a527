package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.DependencyExtractionSettings;
import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collects the dependencies of an ABAP element and can resolve third-party types to their package paths.
 */
public class AbapDependencyCollection {

	/** Dependency target name prefix for unknown ABAP object types. */
	public static final String UNKNOWN_PACKAGE_TYPE_PREFIX = "_UNKNOWN_PACKAGE_/";

	/** The uniform path of the element for which dependencies are collected. */
	private final String uniformPath;

	/**
	 * The {@link #uniformPath} as {@link ParsedAbapElementPath}.
	 */
	private final ParsedAbapElementPath parsedUniformPath;

	/** The collected dependencies. */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/** Include information about third-party types. */
	private final boolean includeThirdPartyDependencies;

	/**
	 * Tells which unique names are known; names not found are reported back to it as unresolved.
	 */
	private final ITypeLookupEnvironment typeLookupEnvironment;

	/**
	 * List of built-in ABAP types and elementary base-types.
	 */
	private static final Set<String> BUILT_IN_TYPES = new HashSet<>(Arrays.asList("B", "C", "D", "DECFLOAT16",
			"DECFLOAT34", "F", "I", "INT8", "N", "P", "S", "STRING", "T", "X", "XSTRING", // elementary types
			"INT1", "INT2", "INT4", "DEC", "DF16_DEC", "DF16_RAW", "DF34_DEC", "DF34_RAW", "FLTP", "CHAR", "LCHR", "SSTRING", "RAW", "LRAW", "RAWSTRING", // built-in elementary types
			"DATS", "TIMS", "ACCP", "NUMC", "CLNT", "LANG", "CURR", "CUKY", "QUAN", "UNIT", "DF16_SCL", "DF34_SCL", "PREC", "VARC", // system types
			"ANY", "ANY TABLE", "CLIKE", "CSEQUENCE", "DATA", "DECFLOAT", "HASHED TABLE", "INDEX TABLE", "NUMERIC", "OBJECT", "SIMPLE", "SORTED TABLE", "STANDARD TABLE", "TABLE", "XSEQUENCE" // generic type identifiers
	));

	/**
	 * Index used to lookup the paths of third-party types. May be null.
	 */
	private final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/**
	 * All type names that should be ignored as they are types contained by this dependency collection.
	 */
	private final Set<String> ownInnerTypeNames;

	/** Names of locally declared variables (upper case); type references to them are ignored. */
	private final Set<String> localVariableNames;

	/* package */AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			Set<String> ownInnerTypeNames) throws StorageException {
		this(uniformPath, settings, typeLookupEnvironment, abapThirdPartyPathsIndex, ownInnerTypeNames,
				Collections.emptySet());
	}

	/** Creates a dependency collection that ignores type references to the given local variables. */
	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			Set<String> ownInnerTypeNames, Set<String> localVariableNames) throws StorageException {
		this.localVariableNames = localVariableNames;
		this.uniformPath = uniformPath;
		try {
			// The parsed form is needed for global type resolution; a path that cannot be parsed
			// fails construction as a StorageException.
			this.parsedUniformPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			throw new StorageException("Unable to parse path " + uniformPath + " as an ABAP element path", e);
		}
		this.includeThirdPartyDependencies = settings.includeThirdPartyDependencies;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.ownInnerTypeNames = ownInnerTypeNames;
	}

	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex)
			throws StorageException {
		// With no own inner type names, no type is skipped as local.
		this(uniformPath, settings, typeLookupEnvironment, abapThirdPartyPathsIndex, Collections.emptySet());
	}

	/**
	 * Add dependencies to all types that may be returned by a call. This may either be a single type, or a dynamic type that can only be resolved at runtime.
	 *
	 * @param returnType the potentially returned type(s)
	 * @param dependencyLocationTokens the tokens to associate the dependency location with
	 */
	/* package */ void addDependencyToReturnType(AbapCallDependencyExtractor.PotentiallyUnknownType returnType,
			IToken... dependencyLocationTokens) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase
				.createLocation(uniformPath, dependencyLocationTokens);

		// A precise type is added by name; otherwise only the type name is known and it is treated
		// as a possible third-party data type.
		if (returnType.preciseTypeIsKnown()) {
			dependencies.add(returnType.preciseType.getName(), location);
		} else {
			addThirdPartyDependencyIfEnabled(returnType.typeName, location, EAbapObjectType.ALL_ABAP_DATA_TYPES);
		}
	}

	/**
	 * Process a reference to a {@link Type}, check whether it can be resolved and add dependencies. References to
	 * local variables are ignored.
	 */
	public void processTypeReference(String targetName, IToken... locationTokens) throws StorageException {
		processTypeReference(targetName, true, locationTokens);
	}

	/** Process a reference to an exception class like {@link #processTypeReference}, without ignoring local variable names. */
	public void processExceptionClassReference(String targetName, IToken... locationTokens) throws StorageException {
		processTypeReference(targetName, false, locationTokens);
	}

	private void processTypeReference(String targetName, boolean ignoreLocalVariables, IToken... locationTokens)
			throws StorageException {
		// Names like "SY-DATUM" are skipped, matching the prefix regardless of case.
		if (StringUtils.startsWithIgnoreCase(targetName, "SY-")) {
			// System structure type is unknown, and thus not reported as dependency
			return;
		}

		// Resolution uses only the part before the first '-', so a component reference depends on
		// its enclosing structure.
		String baseTargetName = stripComponentNameFromStructComponentType(targetName);
		if (ignoreLocalVariables && localVariableNames.contains(baseTargetName.toUpperCase())) {
			return;
		}

		Optional<Type> resolvedType = AbapGlobalTypeResolutionUtils.findType(baseTargetName, parsedUniformPath,
				typeLookupEnvironment);
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationTokens);

		if (resolvedType.isPresent()) {
			dependencies.add(resolvedType.get().getName(), location);
		} else {
			addThirdPartyDependencyIfEnabled(baseTargetName, location, EAbapObjectType.ALL_ABAP_DATA_TYPES);
		}
	}

	/**
	 * Add a dependency on the given {@link Type}.
	 */
	/* package */ void addDependencyToResolvedType(Type type,
			IToken locationToken) {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		dependencies.add(type.getName(), location);
	}

	/**
	 * Strips the component name from a struct component type name like 'z_bar-foo_type', which yields 'z_bar'. For an otherwise unknown type name 'foo-bar',
	 * 'foo' is returned and thus reported as an unknown type.
	 */
	private static String stripComponentNameFromStructComponentType(String targetName) {
		// 'z_bar-foo_type' yields 'z_bar'; a name without '-' is returned unchanged.
		return StringUtils.getFirstPart(targetName, '-');
	}

	/**
	 * Abbreviation for {@link #addDependency(IToken, EnumSet)} for the tokens at the given indices.
	 */
	/* package */
	void addDependenciesForTokenTexts(List<Integer> nameIndices, List<IToken> tokens,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		for (int nameIndex : nameIndices) {
			addDependency(tokens.get(nameIndex), possibleObjectTypes);
		}
	}

	/**
	 * Abbreviation for {@link #addDependency(String, IToken, EnumSet)} using the ABAP name referenced by the token.
	 */
	/* package */
	void addDependency(IToken token, EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// Upper-cased so lookups match the upper-case unique names and built-in type list.
		String abapName = AbapGlobalTypeResolutionUtils.getReferencedAbapName(token).toUpperCase();
		addDependency(abapName, token, possibleObjectTypes);
	}

	/**
	 * Add a dependency to an FM.
	 */
	/* package */ void addDependencyToFunction(String referencedFunctionName,
			IToken locationToken) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);

		// Function modules are looked up under a derived unique identifier, not the plain name,
		// while the third-party fallback uses the plain name.
		String uniqueFunctionName = AbapTypeExtractor.createUniqueFunctionIdentifier(referencedFunctionName);
		if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
			dependencies.add(uniqueFunctionName, location);
		} else {
			typeLookupEnvironment.registerUnresolvedType(uniqueFunctionName);
			addThirdPartyDependencyIfEnabled(referencedFunctionName, location, EnumSet.of(EAbapObjectType.FMOD));
		}
	}

	/**
	 * Add the given type as a dependency. The given token should be the first token on which this dependency depends, e.g., for a field declaration, this is the line with the type
	 * declaration, not the name of the field.
	 *
	 * @param typeName              the name of the type for which to add a dependency
	 * @param locationToken         the token to associate the dependency location with
	 * @param possibleObjectTypes   The ABAP object types to check, if the type is not defined globally
	 * @return ABAP element name of dependency if found in type look-up environment
	 */
	public Optional<UniqueAbapElementName> addDependency(String typeName, IToken locationToken,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		return addDependency(typeName, location, possibleObjectTypes);
	}

	/**
	 * Adds a dependency for the given type name to the collection.
	 *
	 * @param possibleObjectTypes The ABAP object types to check, if the type is not defined globally
	 * @return ABAP element name of dependency if found in type look-up environment
	 */
	public Optional<UniqueAbapElementName> addDependency(String typeName, TextRegionLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// look for a known object of one of the possible object types
		for (EAbapObjectType objectType : possibleObjectTypes) {

			// Each candidate object type is tried in the EnumSet's declaration order; the first
			// known one wins and later ones are neither checked nor registered.
			UniqueAbapElementName abapElement = new UniqueAbapElementName(typeName, objectType);
			String uniqueObjectName = abapElement.getUniqueName();

			if (typeLookupEnvironment.isKnownType(uniqueObjectName)) {
				dependencies.add(uniqueObjectName, location);
				return Optional.of(abapElement);
			} else {
				// Every miss is registered as unresolved, so a name found under a later object
				// type still leaves the earlier candidates registered.
				typeLookupEnvironment.registerUnresolvedType(uniqueObjectName);
			}
		}

		// local declarations
		if (typeLookupEnvironment.isKnownType(typeName)) {
			// The plain name covers local declarations; this path returns empty even on success,
			// since no global element was found.
			dependencies.add(typeName, location);
		} else {
			typeLookupEnvironment.registerUnresolvedType(typeName);
			addThirdPartyDependencyIfEnabled(typeName, location, possibleObjectTypes);
		}

		return Optional.empty();
	}

	/**
	 * Order matters: own inner types are skipped even when third-party dependencies are disabled,
	 * and built-in types are skipped before any index lookup.
	 */
	private void addThirdPartyDependencyIfEnabled(String typeName, TextRegionLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// Compared upper-case, so the own inner type names are expected in upper case.
		if (ownInnerTypeNames.contains(typeName.toUpperCase())) {
			// is own local type
			return;
		}

		if (!includeThirdPartyDependencies) {
			// third-party dependencies are generally disabled
			return;
		}

		if (BUILT_IN_TYPES.contains(typeName.toUpperCase())) {
			// depending on built-in types is generally uninteresting
			return;
		}

		String typeObjectName = typeName;
		Matcher m = AbapGlobalTypeResolutionUtils.MEMBER_PATTERN.matcher(typeName);
		// For a member reference only the first group, the owning object, is looked up and
		// recorded.
		if (m.matches()) {
			typeObjectName = m.group(1);
		}
		Map<EAbapObjectType, String> possibleThirdPartyTypePaths = lookupThirdPartyTypePaths(typeObjectName, possibleObjectTypes);

		if (possibleThirdPartyTypePaths.isEmpty()) {
			addThirdPartyDependenciesWithoutPackagePath(typeObjectName, location, possibleObjectTypes);
		} else {
			// we know the package path of the third-party type
			addThirdPartyDependenciesIncludingPackagePath(typeObjectName, location, possibleThirdPartyTypePaths);
		}

	}

	/**
	 * Builds the dependency name for the third-party type when we know its package path.
	 * We do this for each possible type of that object.
	 */
	private void addThirdPartyDependenciesIncludingPackagePath(String typeName, TextRegionLocation location,
			Map<EAbapObjectType, String> possibleThirdPartyTypePaths) {
		// Must run before adding, so an ambiguous TYPE entry is never recorded; this mutates the
		// map returned by the index.
		filterTypesGroupTypesIfNotUnique(possibleThirdPartyTypePaths);

		for (String thirdPartyTypeName : possibleThirdPartyTypePaths.values()) {
			dependencies.add(thirdPartyTypeName, location);
		}

		// Multiple target types are not ideal and most likely indicate an error.
		if (possibleThirdPartyTypePaths.size() > 1) {
			StringBuilder message = new StringBuilder(
					"Found multiple target types for " + typeName + " in " + location.toLocationString());
			possibleThirdPartyTypePaths.values().forEach(type -> message.append("\n" + type));
			LogManager.getLogger().warn(message.toString());
		}
	}

	/**
	 * Builds the dependency name for the third-party type when we do NOT know its package path.
	 */
	private void addThirdPartyDependenciesWithoutPackagePath(String typeName, TextRegionLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) {
		// With exactly one candidate the object type is encoded in the name, e.g.
		// "_UNKNOWN_PACKAGE_/" plus the unique name; otherwise only the formatted identifier
		// follows the prefix.
		if (possibleObjectTypes.size() == 1) {
			// we know the object type -> possibly useful for architecture analysis
			dependencies.add(
					getDependencyNameForUnknownObjectOfType(typeName, possibleObjectTypes.iterator().next()),
					location);
		} else {
			// we only know that this is a third-party type of one of the object types
			dependencies.add(getDependencyNameForUnknownObjectAndType(typeName), location);
		}
	}

	/**
	 * Tries to read the third-party paths index and find out the package path to the type.
	 */
	private Map<EAbapObjectType, String> lookupThirdPartyTypePaths(String typeName,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// Without an index every third-party type falls back to the unknown-package naming.
		if (abapThirdPartyPathsIndex == null) {
			// no index for third-party ABAP objects
			return Collections.emptyMap();
		}

		return abapThirdPartyPathsIndex.buildThirdPartyTypeNames(typeName, possibleObjectTypes);
	}

	/** Removes the TYPE entry if there is more than one possible type. */
	private static void filterTypesGroupTypesIfNotUnique(Map<EAbapObjectType, String> possibleObjectTypes) {
		// A single entry is kept even if it is TYPE.
		if (possibleObjectTypes.size() <= 1) {
			return;
		}

		possibleObjectTypes.remove(EAbapObjectType.TYPE);
	}

	/**
	 * Get the dependency name that will be used for an unknown object of the given object type.
	 */
	public static String getDependencyNameForUnknownObjectOfType(String typeName, EAbapObjectType objectType) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX
				+ new UniqueAbapElementName(AbapUtils.formatAbapIdentifier(typeName),
						objectType).getUniqueName();
	}

	/**
	 * Get the dependency name that will be used for an unknown object with an unknown object type.
	 */
	public static String getDependencyNameForUnknownObjectAndType(String typeName) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX + AbapUtils
				.formatAbapIdentifier(typeName);
	}

	/**
	 * Returns the internal list of dependencies.
	 * Do never modify this list.
	 */
	public ListMap<String, ElementLocation> getDependencies() {
		// Returns the live map, so later additions are visible to callers holding it.
		return dependencies;
	}

}

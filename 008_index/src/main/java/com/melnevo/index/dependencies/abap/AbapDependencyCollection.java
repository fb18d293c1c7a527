package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.DependencyExtractionSettings;
import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.type.Type;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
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
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Collection of dependencies to be extracted. */
public class AbapDependencyCollection {

	/** Prefix for pseudo dependencies to third-party types in package "_UNKNOWN_PACKAGE_". */
	public static final String UNKNOWN_PACKAGE_TYPE_PREFIX = "_UNKNOWN_PACKAGE_/";

	private final String uniformPath;
	private final ParsedAbapElementPath parsedUniformPath;

	/** The dependencies to extract. */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/** Configured flag whether to include third party dependencies. */
	private final boolean includeThirdPartyDependencies;

	/** The type lookup environment used to differentiate between known and unknown types. */
	private final ITypeLookupEnvironment typeLookupEnvironment;

	/** Set of built-in ABAP data types. Upper case. */
	private static final Set<String> BUILT_IN_TYPES = new HashSet<>(Arrays.asList("B", "C", "D", "DECFLOAT16",
			"DECFLOAT34", "F", "I", "INT8", "N", "P", "S", "STRING", "T", "X", "XSTRING", "INT1", "INT2", "INT4", "DEC",
			"DF16_DEC", "DF16_RAW", "DF34_DEC", "DF34_RAW", "FLTP", "CHAR", "LCHR", "SSTRING", "RAW", "LRAW", "RAWSTRING",
			"DATS", "TIMS", "ACCP", "NUMC", "CLNT", "LANG", "CURR", "CUKY", "QUAN", "UNIT", "DF16_SCL", "DF34_SCL", "PREC",
			"VARC", "ANY", "ANY TABLE", "CLIKE", "CSEQUENCE", "DATA", "DECFLOAT", "HASHED TABLE", "INDEX TABLE",
			"NUMERIC", "OBJECT", "SIMPLE", "SORTED TABLE", "STANDARD TABLE", "TABLE", "XSEQUENCE"));

	private final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** Type names of types created within the object in which the dependencies are extracted. */
	private final Set<String> ownInnerTypeNames;

	/** Names of locally declared variables. */
	private final Set<String> localVariableNames;

	AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
							 ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
							 Set<String> ownInnerTypeNames,
							 Set<String> localVariableNames) throws StorageException {
		this.uniformPath = uniformPath;
		try {
			// The path is parsed once here, since every type resolution needs it. A parse failure
			// is rethrown as a StorageException so callers handle a single exception type.
			parsedUniformPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			throw new StorageException("Unable to parse path " + uniformPath + " as an ABAP element path", e);
		}
		includeThirdPartyDependencies = settings.includeThirdPartyDependencies;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.ownInnerTypeNames = ownInnerTypeNames;
		this.localVariableNames = localVariableNames;
	}

	/** Creates a DependencyCollection for ABAP dependencies */
	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
									ITypeLookupEnvironment typeLookupEnvironment,
									AbapThirdPartyPathsIndex abapThirdPartyPathsIndex) throws StorageException {
		// Empty sets disable both the own-inner-type filter and the local-variable filter.
		this(uniformPath, settings, typeLookupEnvironment, abapThirdPartyPathsIndex, Collections.emptySet(),
				Collections.emptySet());
	}

	/**
	 * Adds a dependency to the (potential) return type
	 * @param returnType the return type to add
	 * @param dependencyLocationTokens the tokens to add the dependency location for.
	 */
	void addDependencyToReturnType(AbapCallDependencyExtractor.PotentiallyUnknownType returnType,
			IToken... dependencyLocationTokens) throws StorageException {
		// The location is created before the branch because both outcomes record it.
		TextRegionLocation location =
				DependencyExtractorBase.createLocation(uniformPath, dependencyLocationTokens);
		// A known precise type is added under its full name. Otherwise the raw type name goes
		// through the same third-party filtering as any unresolved data type.
		if (returnType.preciseTypeIsKnown()) {
			dependencies.add(returnType.preciseType.getName(), location);
		} else {
			addThirdPartyDependencyIfEnabled(returnType.typeName, location, EAbapObjectType.ALL_ABAP_DATA_TYPES);
		}
	}

	/**
	 * Processes a data type reference, using the token for the location. References to local
	 * variables are ignored.<br>
	 * <br>
	 * If it is not found, a third-party dependency is added if enabled.
	 */
	public void processTypeReference(String targetName, IToken... locationTokens) throws StorageException {
		processTypeReference(targetName, true, locationTokens);
	}

	/**
	 * Processes a class reference, using the token for the location. Local variable names are not
	 * ignored.<br>
	 * <br>
	 * If it is not found, a third-party dependency is added if enabled.
	 */
	public void processExceptionClassReference(String targetName, IToken... locationTokens) throws StorageException {
		processTypeReference(targetName, false, locationTokens);
	}

	/**
	 * Processes a data type reference, using the token for the location.<br>
	 * <br>
	 * If it is not found, a dependency to an unknown type is added if third-party dependencies are
	 * enabled.
	 */
	private void processTypeReference(String targetName, boolean ignoreLocalVariables,
									  IToken... locationTokens) throws StorageException {
		// System fields such as "sy-subrc" are skipped before any lookup, case-insensitively, so
		// they never turn into third-party dependencies.
		if (StringUtils.startsWithIgnoreCase(targetName, "SY-")) {
			// ignore system variables
			return;
		}

		// Only the part before the first "-" is resolved: "ls_struct-comp" is looked up as
		// "ls_struct".
		String baseTargetName = stripComponentNameFromStructComponentType(targetName);
		// Local variable names are compared upper-cased, so the set must hold upper-case names.
		// Exception class references pass false here, so a class sharing a variable's name is
		// still resolved.
		if (ignoreLocalVariables && localVariableNames.contains(baseTargetName.toUpperCase())) {
			return;
		}

		Optional<Type> resolvedType = AbapGlobalTypeResolutionUtils.findType(baseTargetName, parsedUniformPath,
				typeLookupEnvironment);
		// The location is only needed once the reference passed the system-field and
		// local-variable filters.
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationTokens);
		if (resolvedType.isPresent()) {
			dependencies.add(resolvedType.get().getName(), location);
			return;
		}

		addThirdPartyDependencyIfEnabled(baseTargetName, location, EAbapObjectType.ALL_ABAP_DATA_TYPES);
	}

	/** Adds a dependency to an already resolved type. */
	void addDependencyToResolvedType(Type type, IToken locationToken) {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		dependencies.add(type.getName(), location);
	}


	/**
	 * If the type name is the type of a structure component, we have to extract the name of the
	 * structure before we try to find the definition of the component type.
	 */
	private static String stripComponentNameFromStructComponentType(String targetName) {
		return StringUtils.getFirstPart(targetName, '-');
	}

	/** Adds a dependency for the token text of the tokens with the given indices. */
	void addDependenciesForTokenTexts(List<Integer> nameIndices, List<IToken> tokens,
									  EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		for (int nameIndex : nameIndices) {
			addDependency(tokens.get(nameIndex), possibleObjectTypes);
		}
	}

	/** Adds a dependency for the token text of the token. */
	void addDependency(IToken token, EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// The referenced name is upper-cased before the unique-name lookup, so it matches keys
		// like the upper-case sets.
		String abapName = AbapGlobalTypeResolutionUtils.getReferencedAbapName(token).toUpperCase();
		addDependency(abapName, token, possibleObjectTypes);
	}

	/**
	 * Adds a dependency to the function whose name is the given string. We use a special type lookup
	 * here because functions need a slightly different naming scheme in the type lookup environment.
	 */
	void addDependencyToFunction(String referencedFunctionName, IToken locationToken) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		String uniqueFunctionName = AbapTypeExtractor.createUniqueFunctionIdentifier(referencedFunctionName);
		// Functions are looked up under the identifier built by AbapTypeExtractor, not under the
		// name as written. On a miss that identifier is registered, but the third-party dependency
		// uses the raw function name.
		if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
			dependencies.add(uniqueFunctionName, location);
		} else {
			typeLookupEnvironment.registerUnresolvedType(uniqueFunctionName);
			addThirdPartyDependencyIfEnabled(referencedFunctionName, location, EnumSet.of(EAbapObjectType.FMOD));
		}
	}

	/**
	 * Adds a dependency to a type of unknown kind. This will not handle ignoring of certain
	 * dependencies like references to members after "-".
	 */
	public Optional<UniqueAbapElementName> addDependency(String typeName, IToken locationToken,
														 EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		return addDependency(typeName, location, possibleObjectTypes);
	}

	/**
	 * Adds a dependency to a type of unknown kind. This will not handle ignoring of certain
	 * dependencies like references to members after "-".
	 */
	public Optional<UniqueAbapElementName> addDependency(String typeName, TextRegionLocation location,
														 EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// The object types are tried in the set's iteration order and the first known unique name
		// wins, so at most one dependency is added and the matching element is returned. Every
		// miss is registered as unresolved before the next type is tried.
		for (EAbapObjectType objectType : possibleObjectTypes) {
			UniqueAbapElementName abapElement = new UniqueAbapElementName(typeName, objectType);
			String uniqueObjectName = abapElement.getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueObjectName)) {
				dependencies.add(uniqueObjectName, location);
				return Optional.of(abapElement);
			} else {
				typeLookupEnvironment.registerUnresolvedType(uniqueObjectName);
			}
		}
		// This falls back to the plain name for types that the lookup environment stores without
		// an object-type suffix. Only this path can reach the third-party handling, and it always
		// returns empty even when the plain name is known.
		if (typeLookupEnvironment.isKnownType(typeName)) {
			dependencies.add(typeName, location);
		} else {
			typeLookupEnvironment.registerUnresolvedType(typeName);
			addThirdPartyDependencyIfEnabled(typeName, location, possibleObjectTypes);
		}
		return Optional.empty();
	}

	/**
	 * Adds a third party dependency if it is enabled. It checks whether the dependency should be added
	 * i.e. whether it isn't a built in type
	 */
	private void addThirdPartyDependencyIfEnabled(String typeName, TextRegionLocation location,
												  EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// Own inner types are skipped before the third-party flag is checked, so a type declared
		// inside this object never yields a pseudo dependency. The check is on the upper-cased
		// name, so ownInnerTypeNames must hold upper-case names or it never matches.
		if (ownInnerTypeNames.contains(typeName.toUpperCase())) {
			return;
		}
		if (!includeThirdPartyDependencies) {
			return;
		}
		// Built-in types are matched upper-cased against the set, so "string" and "STRING" are
		// both filtered out.
		if (BUILT_IN_TYPES.contains(typeName.toUpperCase())) {
			return;
		}
		// In the following code we try to detect the package the types belongs to (and thus to filter
		// builtin types). Dependencies in class global variables can also point towards class
		// components, which are not types. For the purpose of third party dependencies, we actually
		// want the class name not the component.
		String typeObjectName = typeName;
		// Member references such as a class component are reduced to the owning object through
		// group 1 of MEMBER_PATTERN, because the package lookup and the pseudo name should name
		// the object, not the component.
		Matcher m = AbapGlobalTypeResolutionUtils.MEMBER_PATTERN.matcher(typeName);
		if (m.matches()) {
			typeObjectName = m.group(1);
		}
		Map<EAbapObjectType, String> possibleThirdPartyTypePaths = lookupThirdPartyTypePaths(typeObjectName,
				possibleObjectTypes);
		// An empty map, which is also what a missing index yields, falls back to the
		// "_UNKNOWN_PACKAGE_/" pseudo names.
		if (possibleThirdPartyTypePaths.isEmpty()) {
			addThirdPartyDependenciesWithoutPackagePath(typeObjectName, location, possibleObjectTypes);
			return;
		}
		addThirdPartyDependenciesIncludingPackagePath(typeObjectName, location, possibleThirdPartyTypePaths);
	}

	/**
	 * Adds third party type dependencies including package paths. Filters out "group" types (e.g. type
	 * of functions) if there is more than one option
	 */
	private void addThirdPartyDependenciesIncludingPackagePath(String typeName, TextRegionLocation location,
															   Map<EAbapObjectType, String> possibleThirdPartyTypePaths) {
		// This mutates the map passed in, which is the one returned by the paths index. TYPE is
		// dropped only when at least one other candidate remains.
		filterTypesGroupTypesIfNotUnique(possibleThirdPartyTypePaths);
		for (String thirdPartyTypeName : possibleThirdPartyTypePaths.values()) {
			dependencies.add(thirdPartyTypeName, location);
		}
		// The warning fires only after all remaining candidates have been added, so an ambiguous
		// name still creates one dependency per candidate.
		if (possibleThirdPartyTypePaths.size() > 1) {
			StringBuilder message = new StringBuilder(
					"Found multiple target types for " + typeName + " in " + location.toLocationString());
			possibleThirdPartyTypePaths.values().forEach(type -> message.append("\n" + type));
			LogManager.getLogger().warn(message.toString());
		}
	}

	/** Adds third party type dependencies without package paths */
	private void addThirdPartyDependenciesWithoutPackagePath(String typeName, TextRegionLocation location,
															 EnumSet<EAbapObjectType> possibleObjectTypes) {
		// With exactly one candidate object type, the pseudo name includes that type's unique-name
		// form. Otherwise only the formatted identifier is used, so the same name reached through
		// different type sets can end up under two different keys.
		if (possibleObjectTypes.size() == 1) {
			dependencies.add(
					getDependencyNameForUnknownObjectOfType(typeName, possibleObjectTypes.iterator().next()),
					location);
		} else {
			dependencies.add(getDependencyNameForUnknownObjectAndType(typeName),
					location);
		}
	}

	/**
	 * Queries the {@link #abapThirdPartyPathsIndex} to lookup third party type paths of the given type.
	 */
	private Map<EAbapObjectType, String> lookupThirdPartyTypePaths(String typeName,
																   EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		// A null index is allowed and means no package paths are known.
		if (abapThirdPartyPathsIndex == null) {
			return Collections.emptyMap();
		}
		return abapThirdPartyPathsIndex.buildThirdPartyTypeNames(typeName, possibleObjectTypes);
	}

	/**
	 * If more than one potential type was identified, the "group type" {@link EAbapObjectType#TYPE} is
	 * removed from the map.
	 */
	private static void filterTypesGroupTypesIfNotUnique(Map<EAbapObjectType, String> possibleObjectTypes) {
		if (possibleObjectTypes.size() <= 1) {
			return;
		}
		possibleObjectTypes.remove(EAbapObjectType.TYPE);
	}

	/**
	 * Generates a pseudo dependency name for third-party types that can be identified by their
	 * object name and type.
	 */
	public static String getDependencyNameForUnknownObjectOfType(String typeName, EAbapObjectType objectType) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX
				+ new UniqueAbapElementName(AbapUtils.formatAbapIdentifier(typeName), objectType).getUniqueName();
	}

	/**
	 * Generates a pseudo dependency name for third-party types that can't be identified by their
	 * object name and type and also not by their package path.
	 */
	public static String getDependencyNameForUnknownObjectAndType(String typeName) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX + AbapUtils.formatAbapIdentifier(typeName);
	}

	/** Returns the collection of dependencies. */
	public ListMap<String, ElementLocation> getDependencies() {
		return dependencies;
	}
}

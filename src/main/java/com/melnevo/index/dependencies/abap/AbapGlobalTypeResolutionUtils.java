package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.type.DetailedMethodSignature;
import com.melnevo.index.dependencies.type.MethodSignature;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Resolves names of ABAP types, methods and their return types against the types known to the type lookup
 * environment (global types by their unique name "NAME@KIND", inner types as "OUTER.NAME@KIND").
 */
public class AbapGlobalTypeResolutionUtils {

	/**
	 * Matches a reference to a component of a class, interface or structure, e.g. {@code ZCL_A=>TY_X},
	 * {@code ZIF_A~METH} or {@code LO_A->ATTR}, with the owning object as group 1 and the component as group 2.
	 */
	public static final Pattern MEMBER_PATTERN = Pattern.compile("([^=~>\\-]+)(?:=>|~|->)(.+)");

	/** The tokens that start a constructor call ({@code NEW zcl_a( )}); the next token is the type name. */
	public static final ETokenType[] CONSTRUCTOR_CALL_SEQUENCE = { ETokenType.NEW };

	/** Matches the {@code REF TO} prefix of a reference type, case-insensitive. */
	private static final Pattern REF_TO_PATTERN = Pattern.compile("(?i)^\\s*REF\\s+TO\\s+");

	/** Constructor. */
	private AbapGlobalTypeResolutionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the upper-case ABAP name referenced by the token: the text of an identifier, the content of a literal
	 * (e.g. the function name in {@code CALL FUNCTION 'Z_FUNC'}), and for absolute type names (e.g.
	 * {@code \CLASS=ZCL_A}) the name after the last {@code =}.
	 */
	public static String getReferencedAbapName(IToken token) {
		String name = token.getText();
		if (token.getType().getTokenClass() == ETokenClass.LITERAL && name.length() >= 2) {
			name = name.substring(1, name.length() - 1);
		}
		if (name.startsWith("\\")) {
			name = name.substring(name.lastIndexOf('=') + 1);
		}
		return name.trim().toUpperCase(Locale.ROOT);
	}

	/** Returns the type name without a leading {@code REF TO}, e.g. "ZCL_A" for "REF TO zcl_a". */
	public static String stripRefTo(String typeName) {
		return REF_TO_PATTERN.matcher(typeName).replaceFirst("").trim();
	}

	/**
	 * Returns the known type with the given name as an object of one of the given kinds, or the known type of that
	 * unique name if the name already is one.
	 */
	public static Optional<Type> lookupType(String typeName, ITypeLookupEnvironment typeLookupEnvironment,
			EnumSet<EAbapObjectType> possibleObjectTypes) {
		String upperCaseName = typeName.toUpperCase(Locale.ROOT);
		if (typeLookupEnvironment.isKnownType(upperCaseName)) {
			return Optional.of(typeLookupEnvironment.lookupType(upperCaseName));
		}
		for (EAbapObjectType objectType : possibleObjectTypes) {
			String uniqueName = new UniqueAbapElementName(upperCaseName, objectType).getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueName)) {
				return Optional.of(typeLookupEnvironment.lookupType(uniqueName));
			}
		}
		return Optional.empty();
	}

	/**
	 * Finds the type with the given name as seen from the type with the given unique name: as an inner type of it, as
	 * a component of another type ({@code ZCL_A=>TY_X}) or as a global type.
	 */
	public static Optional<Type> findType(String typeName, String contextTypeUniqueName,
			ITypeLookupEnvironment typeLookupEnvironment) {
		return findTypeAsInnerOrGlobal(typeName, AbapTypeNameUtils.buildInnerTypeName(contextTypeUniqueName, typeName, null),
				typeLookupEnvironment);
	}

	/**
	 * Finds the type with the given name as seen from the element with the given path: as an inner type of it, as a
	 * component of another type ({@code ZCL_A=>TY_X}) or as a global type.
	 */
	public static Optional<Type> findType(String typeName, ParsedAbapElementPath contextPath,
			ITypeLookupEnvironment typeLookupEnvironment) {
		return findTypeAsInnerOrGlobal(typeName, AbapTypeNameUtils.buildInnerTypeName(contextPath, typeName, null),
				typeLookupEnvironment);
	}

	/** Finds the type as the given inner type name, as a component of another type or as a global type. */
	private static Optional<Type> findTypeAsInnerOrGlobal(String typeName, String innerTypeName,
			ITypeLookupEnvironment typeLookupEnvironment) {
		Optional<Type> innerType = lookupType(innerTypeName, typeLookupEnvironment, EAbapObjectType.ALL_ABAP_DATA_TYPES);
		if (innerType.isPresent()) {
			return innerType;
		}
		Matcher matcher = MEMBER_PATTERN.matcher(typeName);
		if (matcher.matches()) {
			Optional<Type> owner = lookupType(matcher.group(1), typeLookupEnvironment,
					EAbapObjectType.ALL_ABAP_DATA_TYPES);
			return owner.flatMap(ownerType -> lookupType(
					AbapTypeNameUtils.buildInnerTypeName(ownerType.getName(), matcher.group(2), null),
					typeLookupEnvironment, EAbapObjectType.ALL_ABAP_DATA_TYPES));
		}
		return lookupType(typeName, typeLookupEnvironment, EAbapObjectType.ALL_ABAP_DATA_TYPES);
	}

	/**
	 * Returns the signature of the method with the given name (case-insensitive) declared by the type or, if it has
	 * none, by its super types (super classes and implemented interfaces).
	 */
	public static Optional<DetailedMethodSignature> getCalledMethodSignature(String methodName, Type type,
			ITypeLookupEnvironment typeLookupEnvironment) {
		return getCalledMethodSignature(methodName, type, typeLookupEnvironment, new HashSet<>());
	}

	private static Optional<DetailedMethodSignature> getCalledMethodSignature(String methodName, Type type,
			ITypeLookupEnvironment typeLookupEnvironment, Set<String> visitedTypes) {
		if (!visitedTypes.add(type.getName())) {
			return Optional.empty();
		}
		for (MethodSignature method : type.getMethods()) {
			if (method instanceof DetailedMethodSignature detailedMethod
					&& method.methodName.equalsIgnoreCase(methodName)) {
				return Optional.of(detailedMethod);
			}
		}
		for (String superTypeName : type.getSuperTypes()) {
			Optional<DetailedMethodSignature> signature = lookupType(superTypeName, typeLookupEnvironment,
					EAbapObjectType.ALL_OO_TYPES).flatMap(superType -> getCalledMethodSignature(methodName,
							superType, typeLookupEnvironment, visitedTypes));
			if (signature.isPresent()) {
				return signature;
			}
		}
		return Optional.empty();
	}

	/**
	 * Tracks the variables declared in the given ABAP entities and their declared types. The types are kept as
	 * written; callers resolve them against the type lookup environment (see {@link #findType}), which must be the
	 * one the entities are analyzed with.
	 */
	public static ITypeResolution createGlobalTypeResolution(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment) {
		return TypeTrackerFactory.createTypeTracker(ELanguage.ABAP).createTypeResolution(entities,
				new ScopedTypeLookup());
	}

	/** Returns the name of the type returned by the method (without {@code REF TO}), if it returns one. */
	public static Optional<String> getMethodReturnType(DetailedMethodSignature signature) {
		return Optional.ofNullable(signature.returnType).filter(returnType -> !StringUtils.isEmpty(returnType))
				.map(AbapGlobalTypeResolutionUtils::stripRefTo);
	}
}

package com.melnevo.index.code_change;

import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link MatchRegion} for {@link EShallowEntityType#METHOD} s.
 */
@IndexValueClass(containedInBackup = true)
public class MethodMatchRegion extends MatchRegion {

	private static final long serialVersionUID = 4788766517757689604L;

	/** Separator used for namespace when building IDs and method call patterns */
	public static final char NAMESPACE_SEPARATOR = '#';

	/** The name of the method without parameters, including generic type parameters. */
	protected final String simpleName;

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Consists of the names of the entity and its parents ('#' separated) and the number of parameters (e.g.
	 * `java#lang#Object#getClass#0`).
	 */
	private final String fullMethodCallPattern;
	/** The name of the parent entity or "entire file" if the parent is null. */
	private final String parentName;
	/** Parameter names and types of the method */
	private final List<TypedVariable> parameters;
	/** Whether this method has children */
	protected final boolean hasChildren;
	/** The hash of the parameter types of the method */
	private final String parameterHash;

	/*package*/ MethodMatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo,
								  CodeChangeIndexSynchronizer.ShallowEntityWithAstPath entityWithAstPath, String originPath,
								  CounterSet<String> idCounters, Map<String, List<IToken>> aliases) {
		super(entityWithAstPath.rawStartOffset(), entityWithAstPath.rawEndOffset(), lastChangeTimestamp, elementInfo,
				originPath, getIdFromEntity(entityWithAstPath.entity(), idCounters, aliases),
				new MethodMatchRegionContent(entityWithAstPath.entity(), entityWithAstPath.astPath(),
						elementInfo.getLanguage()));

		ShallowEntity entity = entityWithAstPath.entity();
		this.simpleName = buildDisplayNameForMethodEntity(entity);
		this.parentName = getParentNameFromEntity(entity);
		this.parameters = getParametersFromEntity(elementInfo, entity);
		this.hasChildren = entity.hasChildren();
		this.parameterHash = getParameterHash(this.parameters);
		// The parameter count is appended so that overloads with different arities produce
		// different patterns, for example "Outer#run#2".
		this.fullMethodCallPattern = getMethodCall(entity) + NAMESPACE_SEPARATOR + parameters.size();
	}

	private static String getMethodCall(ShallowEntity entity) {
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getName());
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			// Parents are prepended while walking upwards, so the root name comes first, for
			// example "Outer#Inner#run".
			builder.insert(0, parent.getName() + NAMESPACE_SEPARATOR);
			parent = parent.getParent();
		}
		return builder.toString();
	}

	/* Returns the method call pattern, see fullMethodCallPattern. */
	public String getMethodCallPattern() {
		return fullMethodCallPattern;
	}

	/** Calculates a hash value over the parameter type names */
	private static String getParameterHash(List<TypedVariable> parameters) {
		// Only the type names without generic parameters go into the hash, so a change only in
		// type arguments keeps the same hash. With no parameters, this is the hash of an empty
		// stream.
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		for (TypedVariable parameter : parameters) {
			XXHashUtils.updateHash(hash, parameter.getTypeNameWithoutGenericTypeParameter());
		}
		return Long.toHexString(hash.getValue());
	}

	/**
	 * Builds an ID from type, parent namespace, subtype, name and start tokens, and counts
	 * duplicates so that every ID within one idCounters set is unique.
	 */
	private static String getIdFromEntity(ShallowEntity entity, CounterSet<String> idCounters, Map<String, List<IToken>> aliases) {
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getType());

		String namespace = "";
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			namespace = parent.getName() + NAMESPACE_SEPARATOR + namespace;
		}
		builder.append(namespace);

		if (entity.getSubtype() != null) {
			builder.append(entity.getSubtype());
		}
		if (entity.getName() != null) {
			builder.append(entity.getName());
		}

		List<IToken> methodStartTokens = extractStartTokens(entity, aliases);
		for (IToken token : methodStartTokens) {
			// In case-insensitive languages, text is lowercased so that a change only in casing
			// keeps the same ID, except for token types that must always stay case sensitive.
			if (!token.getLanguage().isCaseSensitive()
					&& !TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
				builder.append(token.getText().toLowerCase());
			} else {
				builder.append(token.getText());
			}
		}

		String preliminaryId = builder.toString();
		// The first entity with a given preliminary ID keeps it unchanged; the second gets "2"
		// appended, the third "3", and so on. The IDs therefore depend on the order in which
		// entities are processed.
		int idCount = idCounters.inc(preliminaryId);
		if (idCount > 1) {
			builder.append(idCount);
		}
		return builder.toString();
	}

	private static List<IToken> extractStartTokens(ShallowEntity entity, Map<String, List<IToken>> aliases) {
		List<IToken> methodStartTokens = entity.ownStartTokens();

		// Resolve aliases for C/C++.
		if (!methodStartTokens.isEmpty() && methodStartTokens.get(0).getLanguage().isCppOrC()) {
			methodStartTokens = LanguageFeatureParser.CPP.resolveAliases(methodStartTokens, aliases);
		}

		return methodStartTokens;
	}

	private static final Set<ELanguage> LANGUAGES_WITH_LAMBDA_PROPERTIES = EnumSet.of(ELanguage.CS, ELanguage.JAVA,
			ELanguage.JAVASCRIPT, ELanguage.SWIFT);

	/**
	 * Builds a name for a method used for display purposes.
	 * <p>
	 * The parameters are left out and generic types are included.
	 */
	private static String buildDisplayNameForMethodEntity(ShallowEntity entity) {
		ELanguage language = TokenStreamUtils.getLanguage(entity.ownStartTokens());

		String displayName;

		if (entity.getName() == null) {
			// A lambda that has no name takes its parent's name; without a parent, or in other
			// languages, the subtype is used instead.
			if (LANGUAGES_WITH_LAMBDA_PROPERTIES.contains(language) && Objects.equals(entity.getSubtype(), "lambda")) {
				// For some languages, lambda functions on class properties have the type 'lambda' and no name.
				// In such cases, we display the name of the class property instead.
				if (entity.getParent() != null) {
					displayName = entity.getParent().getName();
				} else {
					displayName = entity.getSubtype();
				}
			} else {
				displayName = entity.getSubtype();
			}
		} else if (language != null && language.isObjectiveCOrObjectiveCpp()) {
			displayName = buildDisplayNameForObjectiveCMethod(entity);
		} else {
			displayName = entity.getName();
		}

		if (displayName != null) {
			// Every "/" in the display name is replaced by "!".
			return displayName.replace("/", "!");
		}

		LOGGER.error("Entity name was null\n"
				+ "Entity start tokens:" + entity.ownStartTokens() + "\n" + "Entity parent:"
				+ getParentNameFromEntity(entity) + "\n" + "Entity type:" + entity.getType() + "\n"
				+ "Entity subtype:" + entity.getSubtype() + "\n");
		// Returns null only when neither a name nor a subtype was available; the error is logged
		// with the entity details so the case can be traced.
		return null;
	}

	private static String buildDisplayNameForObjectiveCMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return entity.getName();
		}
		// The method name is built from the identifiers preceding the top-level colons of the signature.
		UnmodifiableList<IToken> entityStartTokens = entity.ownStartTokens();
		List<Integer> colonIndices = TokenStreamUtils.getTopLevelTokenTypeIndices(entityStartTokens,
				Collections.singleton(ETokenType.COLON), TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		List<String> methodNameParts = new ArrayList<>(colonIndices.size());
		for (int colonIndex : colonIndices) {
			// Only an identifier directly before a top-level colon counts as part of the name, so
			// for "- (void) setX:(int)x withY:(int)y" the parts are "setX" and "withY", joined as
			// "setX:withY".
			if (colonIndex > 0 && entityStartTokens.get(colonIndex - 1).getType() == ETokenType.IDENTIFIER) {
				methodNameParts.add(entityStartTokens.get(colonIndex - 1).getText());
			}
		}

		// Falls back to the plain entity name when the signature has no labelled colons, for
		// example when the method takes no arguments.
		if (methodNameParts.isEmpty()) {
			return entity.getName();
		}
		return String.join(":", methodNameParts);
	}

	private static String getParentNameFromEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return "entire file";
		}
		return entity.getParent().getName();
	}

	private static List<TypedVariable> getParametersFromEntity(TokenElementInfo elementInfo, ShallowEntity entity) {
		// Languages without a type info extractor get an empty parameter list, which makes the
		// parameter count 0 and gives the hash of no parameters.
		if (TypeInfoExtractorFactory.supportsLanguage(elementInfo.getLanguage())) {
			ITypeInfoExtractor entityListExtractor = TypeInfoExtractorFactory.getTypeInfoExtractor(
					elementInfo.getLanguage(), elementInfo.getShallowEntitiesWithoutPreprocessorTokens());
			if (entityListExtractor != null) {
				return entityListExtractor.extract(entity);
			}
		}
		return CollectionUtils.emptyList();
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public String getParentName() {
		return parentName;
	}

	/** Returns all known parameters of the method */
	public List<TypedVariable> getParameters() {
		return parameters;
	}

	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) content;
	}

	/** Whether this method has children */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** See {@link #parameterHash} */
	public String getParameterHash() {
		return parameterHash;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof MethodMatchRegion;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}

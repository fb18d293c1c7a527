package com.melnevo.index.dependencies.java;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** A visitor collecting type information for JVM languages. */
public class JvmTypeVisitor implements IShallowEntityVisitor {

	/**
	 * Subtypes of entities of type {@link EShallowEntityType#TYPE} that we expect to extract a type from.
	 */
	private static final Set<String> TYPE_SUBTYPES = Stream.of("class", "enum", "interface", "@interface")
			.collect(Collectors.toSet());

	/**
	 * A pattern matching the extends clause of a Java interface or class declaration.
	 */
	private static final TokenPattern EXTENDS_CLASS = LanguageFeatureParser.JAVA.classExtendsPattern()
			.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
			.group(0);

	/**
	 * The package name read from the PACKAGE meta entity.
	 */
	private String packageName;

	/**
	 * A stack reflecting the current class (and namespace) we're in, starting with outermost.
	 */
	private final Stack<String> currentScope = new Stack<>();

	/**
	 * List of types found.
	 */
	private final List<Type> types = new ArrayList<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		switch (entity.getType()) {
		case META:
			// Package meta entities may carry the subtype in any case, hence the case-insensitive
			// compare.
			if (subtype.equalsIgnoreCase(ETokenType.PACKAGE.name())) {
				packageName = entity.getName();
			}
			break;
		case TYPE:
			if (TYPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
				// The qualified name is built before pushing, so a type is not prefixed with its
				// own name.
				visitType(entity);
				currentScope.push(entity.getName());
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Visit a {@link EShallowEntityType#TYPE} entity.
	 */
	private void visitType(ShallowEntity typeEntity) {
		Type type = new Type(toQualifiedName(typeEntity.getName()), getSuperTypes(typeEntity));
		types.add(type);
	}

	/**
	 * Parses the extends clause in the {@code entity}'s header to extract its super type name.
	 */
	private static List<String> getSuperTypes(ShallowEntity type) {
		// At most one super type is returned: the first extends match, as a possibly dotted name.
		return Optional.ofNullable(EXTENDS_CLASS.findFirstMatch(type.ownStartTokens())).stream()
				.map(match -> match.groupString(0)).toList();
	}

	/**
	 * Returns the current namespace (package plus class prefix from scope)
	 */
	private String getCurrentNamespace() {
		String namespace = "";
		if (!StringUtils.isEmpty(packageName)) {
			namespace = packageName + ".";
		}
		// Nested types are joined with "$", e.g. package p with scope Outer gives "p.Outer$Inner".
		if (!currentScope.empty()) {
			namespace += StringUtils.concat(currentScope, "$") + "$";
		}
		return namespace;
	}

	/**
	 * Returns the fully qualified name for a structure element with the given name.
	 */
	protected String toQualifiedName(String entityName) {
		return getCurrentNamespace() + entityName;
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		// Uses the same subtype test as visit so each push gets exactly one pop.
		if (entity.getType() == EShallowEntityType.TYPE && TYPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
			currentScope.pop();
		}
	}

	/**
	 * Get the types found while visiting the entities.
	 */
	public List<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}
}

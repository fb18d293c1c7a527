package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Tracks variable declarations with the {@link ITypeInfoExtractor} of a language. Types,
 * methods and modules open a scope; attributes of a type are visible in the whole type; local
 * declarations are visible from their statement on. Block statements (e.g. loops, catch blocks)
 * open a scope, except in ABAP, where declarations in blocks stay visible up to the end of the
 * method and names are case-insensitive. Namespace imports (C# "using", C++ "using namespace")
 * are recorded from their position on.
 */
/* package */ class TypeTracker implements ITypeTracker {

	/** Subtype of local variable declaration statements in C-like languages. */
	private static final String LOCAL_VARIABLE_SUBTYPE = "local variable";

	/** The tracked language. */
	private final ELanguage language;

	/** Constructor. */
	/* package */ TypeTracker(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution createTypeResolution(List<ShallowEntity> entities, ScopedTypeLookup initialLookup) {
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, entities);
		ScopedTypeLookup outermost = new ScopedTypeLookup(initialLookup, language == ELanguage.ABAP);
		TypeResolution resolution = new TypeResolution(outermost);
		new Run(entities, extractor, resolution).processSequence(entities, outermost);
		return resolution;
	}

	/** One tracking of a list of entities. */
	private final class Run {

		/** The entities passed to the tracker. */
		private final List<ShallowEntity> rootEntities;

		/** The extractor of the language. */
		private final ITypeInfoExtractor extractor;

		/** The resolution being built. */
		private final TypeResolution resolution;

		/** Constructor. */
		private Run(List<ShallowEntity> rootEntities, ITypeInfoExtractor extractor, TypeResolution resolution) {
			this.rootEntities = rootEntities;
			this.extractor = extractor;
			this.resolution = resolution;
		}

		/** Creates a scope nested in the given one that declares the given variables. */
		private ScopedTypeLookup newScope(ScopedTypeLookup parent, List<TypedVariable> variables) {
			ScopedTypeLookup scope = new ScopedTypeLookup(parent);
			declare(scope, variables);
			resolution.addLookup(scope);
			return scope;
		}

		/** Declares the variables in the scope. */
		private void declare(ScopedTypeLookup scope, List<TypedVariable> variables) {
			for (TypedVariable variable : variables) {
				scope.putTypeInfo(variable.getVariableName(), variable);
			}
		}

		/**
		 * Processes the entities in order, starting in the given scope, and returns the scope valid
		 * after the last one.
		 */
		private ScopedTypeLookup processSequence(List<ShallowEntity> entities, ScopedTypeLookup scope) {
			ScopedTypeLookup current = scope;
			for (ShallowEntity entity : entities) {
				current = process(entity, current);
			}
			return current;
		}

		/** Processes the entity in the given scope and returns the scope valid after it. */
		private ScopedTypeLookup process(ShallowEntity entity, ScopedTypeLookup current) {
			switch (entity.getType()) {
			case TYPE:
				processType(entity, current);
				return current;
			case METHOD:
				ScopedTypeLookup methodScope = newScope(current, extractor.extract(entity));
				resolution.setLookup(entity, methodScope);
				processSequence(entity.getChildren(), methodScope);
				return current;
			case MODULE:
				ScopedTypeLookup moduleScope = newScope(current, List.of());
				if ("namespace".equals(entity.getSubtype()) && entity.getName() != null) {
					moduleScope.addImportedNamespace(entity.getName());
				}
				resolution.setLookup(entity, moduleScope);
				processSequence(entity.getChildren(), moduleScope);
				return current;
			case ATTRIBUTE:
				ShallowEntity parent = entity.getParent();
				if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
					// attributes were declared for the whole type
					resolution.setLookup(entity, current);
					processSequence(entity.getChildren(), current);
					return current;
				}
				return processDeclaringEntity(entity, current);
			default:
				return processDeclaringEntity(entity, current);
			}
		}

		/** Processes a type, whose attributes are visible in the whole type. */
		private void processType(ShallowEntity type, ScopedTypeLookup current) {
			ScopedTypeLookup typeScope = newScope(current, List.of());
			declareAttributes(typeScope, type);
			if (language == ELanguage.ABAP) {
				ShallowEntity classDefinition = LanguageFeatureParser.ABAP.getClassDeclaration(rootEntities, type);
				if (classDefinition != null && classDefinition != type) {
					declareAttributes(typeScope, classDefinition);
				}
			}
			resolution.setLookup(type, typeScope);
			processSequence(type.getChildren(), typeScope);
		}

		/** Declares the attributes that are children of the type in the scope. */
		private void declareAttributes(ScopedTypeLookup scope, ShallowEntity type) {
			for (ShallowEntity attribute : type.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				declare(scope, extractor.extract(attribute));
			}
		}

		/**
		 * Processes a statement, meta entity or attribute outside a type. Its declarations and
		 * namespace imports are visible from the entity on, except for those in the header of a
		 * block statement, which are only visible in the block.
		 */
		private ScopedTypeLookup processDeclaringEntity(ShallowEntity entity, ScopedTypeLookup current) {
			List<TypedVariable> variables = extractor.extract(entity);
			String importedNamespace = getImportedNamespace(entity);
			ScopedTypeLookup scope = current;
			if (!variables.isEmpty() || importedNamespace != null) {
				scope = newScope(current, variables);
				if (importedNamespace != null) {
					scope.addImportedNamespace(importedNamespace);
				}
			}
			resolution.setLookup(entity, scope);
			if (isBlockScoped(entity)) {
				processSequence(entity.getChildren(), scope);
				return current;
			}
			return processSequence(entity.getChildren(), scope);
		}

		/** Returns whether the declarations of the entity and its children end with the entity. */
		private boolean isBlockScoped(ShallowEntity entity) {
			return language != ELanguage.ABAP && entity.getType() == EShallowEntityType.STATEMENT
					&& !LOCAL_VARIABLE_SUBTYPE.equals(entity.getSubtype());
		}

		/**
		 * Returns the namespace imported by the entity (a C# "using" directive or a C++ "using
		 * namespace" directive) or null.
		 */
		private @Nullable String getImportedNamespace(ShallowEntity entity) {
			List<IToken> tokens = entity.ownStartTokens();
			if (tokens.isEmpty() || tokens.getFirst().getType() != ETokenType.USING) {
				return null;
			}
			int start = 1;
			if (language == ELanguage.CS) {
				if (entity.getType() != EShallowEntityType.META) {
					return null;
				}
			} else if (tokens.size() > 1 && tokens.get(1).getType() == ETokenType.NAMESPACE) {
				start = 2;
			} else {
				return null;
			}
			StringBuilder namespace = new StringBuilder();
			for (IToken token : tokens.subList(start, tokens.size())) {
				if (token.getType() == ETokenType.SEMICOLON) {
					break;
				}
				if (token.getType() == ETokenType.EQ || token.getType() == ETokenType.STATIC) {
					return null;
				}
				namespace.append(token.getText());
			}
			if (namespace.isEmpty()) {
				return null;
			}
			return namespace.toString();
		}
	}
}

package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Base class for checks reporting private methods of C-like languages that are never called. The
 * subclass provides the definitions to check and all method calls (and references) of the file;
 * a definition is used if a call outside of its own body matches it by name, class and number of
 * arguments.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

	/** Token types marking a parameter that takes any number of arguments. */
	private static final Set<ETokenType> VARIABLE_ARGUMENTS_TYPES = EnumSet.of(ETokenType.PARAMS,
			ETokenType.ELLIPSIS);

	/** The feature parser of the checked language. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		this.languageFeatureParser = languageFeatureParser;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<MethodDescription> methodCalls = getMethodCalls();
		SetMap<String, String> enclosingTypeNames = getEnclosingTypeNames();
		for (MethodDescription definition : getMethodDefinitionsToCheck()) {
			if (methodCalls.stream().noneMatch(call -> call.calls(definition, enclosingTypeNames))) {
				buildFinding("Private method `" + definition.getName() + "` is never used",
						buildLocation().forEntityFirstLine(definition.getEntity())).createAndStore();
			}
		}
	}

	/**
	 * Maps the names of the types of the file to the names of the types enclosing them. Each type
	 * name is a key, even if no type encloses it.
	 */
	private SetMap<String, String> getEnclosingTypeNames() throws CheckException {
		SetMap<String, String> enclosingTypeNames = new SetMap<>();
		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(getAbstractSyntaxTree(),
				EShallowEntityType.TYPE)) {
			if (type.getName() == null) {
				continue;
			}
			enclosingTypeNames.addAll(type.getName(), List.of());
			for (ShallowEntity parent = getEnclosingType(type); parent != null; parent = getEnclosingType(parent)) {
				if (parent.getName() != null) {
					enclosingTypeNames.add(type.getName(), parent.getName());
				}
			}
		}
		return enclosingTypeNames;
	}

	/** Returns the entities of the file (in the check's code view). */
	protected List<ShallowEntity> getAbstractSyntaxTree() throws CheckException {
		return context.getAbstractSyntaxTree(getCodeViewOption());
	}

	/**
	 * Returns all statement and attribute entities of the unfiltered file. Calls are searched in
	 * the unfiltered code, since code left out of the analysis still uses the methods it calls.
	 */
	protected List<ShallowEntity> getUnfilteredStatementAndAttributeEntities() throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfTypes(context.getAbstractSyntaxTree(ECodeViewOption.UNFILTERED),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
	}

	/** Returns the calls and references of methods in the file. */
	protected abstract List<MethodDescription> getMethodCalls() throws CheckException;

	/** Returns the definitions of the private methods to check. */
	protected abstract List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException;

	/**
	 * Returns the method calls ("name(arguments)") in the given tokens of the entity, each with the
	 * number of its arguments. Object creations ("new Name(...)") are no method calls.
	 */
	protected List<MethodDescription> extractMethodCallsFromEntity(ShallowEntity entity, List<IToken> tokens) {
		List<MethodDescription> calls = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER || tokens.get(i + 1).getType() != ETokenType.LPAREN
					|| i > 0 && tokens.get(i - 1).getType() == ETokenType.NEW) {
				continue;
			}
			int close = findClosingParenthesis(tokens, i + 1);
			int argumentCount = languageFeatureParser.splitVariableTokens(tokens.subList(i + 2, close)).size();
			calls.add(new MethodDescription(tokens.get(i).getText(), getClassName(entity, tokens, i), argumentCount,
					false, entity));
		}
		return calls;
	}

	/** Returns the index of the parenthesis closing the one at the index, or the size of the list. */
	private static int findClosingParenthesis(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN && --depth == 0) {
				return i;
			}
		}
		return tokens.size();
	}

	/**
	 * Returns the name of the class of the method named at the given index: the qualifier if the
	 * name is qualified with a name ("Other.Method"), otherwise the name of the type enclosing the
	 * entity (empty if there is none).
	 */
	protected static String getClassName(ShallowEntity entity, List<IToken> tokens, int index) {
		if (index >= 2 && tokens.get(index - 1).getType() == ETokenType.DOT
				&& tokens.get(index - 2).getType() == ETokenType.IDENTIFIER) {
			return tokens.get(index - 2).getText();
		}
		ShallowEntity type = getEnclosingType(entity);
		if (type == null || type.getName() == null) {
			return "";
		}
		return type.getName();
	}

	/** Returns the innermost type entity enclosing the entity, or null if there is none. */
	private static @Nullable ShallowEntity getEnclosingType(ShallowEntity entity) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.TYPE) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Describes the given method entities as definitions: with the class declaring them, the
	 * number of their required parameters and whether they take further optional or variable
	 * arguments.
	 */
	protected List<MethodDescription> extractMethodDefinitions(List<ShallowEntity> methods) {
		List<MethodDescription> definitions = new ArrayList<>();
		for (ShallowEntity method : methods) {
			List<List<IToken>> parameters = languageFeatureParser.getSplitParameterTokens(method);
			int requiredCount = 0;
			boolean hasVariableParameterCount = false;
			for (List<IToken> parameter : parameters) {
				if (parameter.stream().anyMatch(token -> token.getType() == ETokenType.EQ
						|| VARIABLE_ARGUMENTS_TYPES.contains(token.getType()))) {
					hasVariableParameterCount = true;
				} else {
					requiredCount++;
				}
			}
			// a single "void" parameter (C) stands for no parameter
			if (parameters.size() == 1 && parameters.get(0).size() == 1
					&& parameters.get(0).get(0).getType() == ETokenType.VOID) {
				requiredCount = 0;
			}
			definitions.add(new MethodDescription(String.valueOf(method.getName()), getClassName(method, List.of(), 0),
					requiredCount, hasVariableParameterCount, method));
		}
		return definitions;
	}

	/**
	 * Describes a method definition or a method call (or reference): the method name, the class
	 * name, the number of (required) parameters or arguments, and the entity containing it.
	 */
	protected static class MethodDescription {

		/** The name of the method. */
		private final String name;

		/**
		 * The name of the class of the method. An empty name means the class is unknown, so the
		 * call may call a method of any class.
		 */
		private final String className;

		/**
		 * The number of arguments of a call, or the number of required parameters of a definition.
		 * -1 marks a reference by name only, which matches any number of parameters.
		 */
		private final int numberOfParameters;

		/**
		 * Whether the definition takes more than its required parameters (optional parameters or
		 * variable arguments).
		 */
		private final boolean hasVariableParameterCount;

		/** The method entity of a definition, or the entity containing a call. */
		private final ShallowEntity entity;

		/** Constructor. */
		public MethodDescription(String name, String className, int numberOfParameters,
				boolean hasVariableParameterCount, ShallowEntity entity) {
			this.name = name;
			this.className = className;
			this.numberOfParameters = numberOfParameters;
			this.hasVariableParameterCount = hasVariableParameterCount;
			this.entity = entity;
		}

		/** Returns the name of the method. */
		public String getName() {
			return name;
		}

		/** Returns the name of the class of the method (empty if unknown). */
		public String getClassName() {
			return className;
		}

		/** Returns the number of arguments or required parameters (-1 if any number). */
		public int getNumberOfParameters() {
			return numberOfParameters;
		}

		/** Returns whether the definition takes optional parameters or variable arguments. */
		public boolean hasVariableParameterCount() {
			return hasVariableParameterCount;
		}

		/** Returns the method entity of a definition or the entity containing a call. */
		public ShallowEntity getEntity() {
			return entity;
		}

		/**
		 * Returns whether this call may call the given definition: the names are equal, the
		 * number of arguments fits and the class fits. The class fits if the call's class is
		 * unknown, is the definition's class or is nested in it, or if it is no type name of the
		 * file (the qualifier is a variable, whose type is unknown). Calls and definitions may
		 * come from different code views, so they are compared by name, not by entity.
		 */
		private boolean calls(MethodDescription definition, SetMap<String, String> enclosingTypeNames) {
			return name.equals(definition.name) && acceptsArgumentCount(definition) && (className.isEmpty()
					|| className.equals(definition.className) || !enclosingTypeNames.containsCollection(className)
					|| enclosingTypeNames.contains(className, definition.className));
		}

		/** Returns whether the definition can be called with the number of arguments of this call. */
		private boolean acceptsArgumentCount(MethodDescription definition) {
			return numberOfParameters < 0 || numberOfParameters == definition.numberOfParameters
					|| definition.hasVariableParameterCount && numberOfParameters > definition.numberOfParameters;
		}
	}
}

package com.melnevo.index.naming;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Checks the names of the modules, types, methods, parameters, attributes, variables and constants of the token
 * elements of one language against the configured patterns (one {@link PatternList} per
 * {@link ENamingConventionTokenClass}) and creates a finding for each name that matches none of the patterns of its
 * kind. A kind without patterns is not checked. Subclasses adapt the recognition of names to their language.
 */
public abstract class NamingConventionAnalyzer {

	/** The category of the findings. */
	private static final String FINDINGS_CATEGORY = "Naming";

	/** Token types that make a declaration a constant. */
	private static final Set<ETokenType> CONSTANT_MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST,
			ETokenType.CONSTEXPR, ETokenType.DEFINE);

	/** Statement subtypes that declare variables. */
	private static final Set<String> VARIABLE_SUBTYPES = Set.of("local variable", "global variable", "variable",
			"constant");

	/** The language of the analyzed elements. */
	protected final ELanguage language;

	/** Patterns for module names. */
	protected @Nullable PatternList modulePattern;

	/** Patterns for type names. */
	protected @Nullable PatternList typePattern;

	/** Patterns for method names. */
	protected @Nullable PatternList methodPattern;

	/** Patterns for method parameter names. */
	protected @Nullable PatternList methodParameterPattern;

	/** Patterns for attribute names. */
	protected @Nullable PatternList attributePattern;

	/** Patterns for global variable names. */
	protected @Nullable PatternList globalVariablePattern;

	/** Patterns for local variable names. */
	protected @Nullable PatternList localVariablePattern;

	/** Patterns for constant names. */
	protected @Nullable PatternList constantPattern;

	/** Patterns for functional component names. */
	protected @Nullable PatternList functionalComponentPattern;

	/** The findings of the last analysis, by uniform path. */
	private ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Maps filtered offsets of the current element to raw offsets. */
	private @Nullable StringOffsetTransformer offsetTransformer;

	/** Computes raw lines of the current element. */
	private @Nullable LineOffsetConverter rawLineOffsetConverter;

	/** Constructor. */
	protected NamingConventionAnalyzer(ELanguage language) {
		this.language = language;
	}

	/** Sets the patterns for module names. */
	public void setModulePattern(PatternList modulePattern) {
		this.modulePattern = modulePattern;
	}

	/** Sets the patterns for type names. */
	public void setTypePattern(PatternList typePattern) {
		this.typePattern = typePattern;
	}

	/** Sets the patterns for method names. */
	public void setMethodPattern(PatternList methodPattern) {
		this.methodPattern = methodPattern;
	}

	/** Sets the patterns for method parameter names. */
	public void setMethodParameterPattern(PatternList methodParameterPattern) {
		this.methodParameterPattern = methodParameterPattern;
	}

	/** Sets the patterns for attribute names. */
	public void setAttributePattern(PatternList attributePattern) {
		this.attributePattern = attributePattern;
	}

	/** Sets the patterns for global variable names. */
	public void setGlobalVariablePattern(PatternList globalVariablePattern) {
		this.globalVariablePattern = globalVariablePattern;
	}

	/** Sets the patterns for local variable names. */
	public void setLocalVariablePattern(PatternList localVariablePattern) {
		this.localVariablePattern = localVariablePattern;
	}

	/** Sets the patterns for constant names. */
	public void setConstantPattern(PatternList constantPattern) {
		this.constantPattern = constantPattern;
	}

	/** Sets the patterns for functional component names. */
	public void setFunctionalComponentPattern(PatternList functionalComponentPattern) {
		this.functionalComponentPattern = functionalComponentPattern;
	}

	/** Analyzes the given elements; the findings are available from {@link #getFindings()} afterwards. */
	public void performAnalysis(List<TokenElementInfo> elements) {
		findings = new ListMap<>();
		for (TokenElementInfo element : elements) {
			offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
			rawLineOffsetConverter = new LineOffsetConverter(element.getText());
			for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
				checkEntityRecursively(element, entity);
			}
		}
	}

	/** Returns the findings of the last analysis, by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** Checks the names declared by the entity and its descendants. */
	private void checkEntityRecursively(TokenElementInfo element, ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE -> checkModule(element, entity);
		case META -> {
			if ("package".equals(entity.getSubtype())) {
				checkModule(element, entity);
			}
		}
		case TYPE -> checkNamedEntity(element, entity, ENamingConventionTokenClass.TYPES, typePattern);
		case METHOD -> checkMethod(element, entity);
		case ATTRIBUTE -> checkAttribute(element, entity);
		case STATEMENT -> checkStatement(element, entity);
		}
		for (ShallowEntity child : entity.getChildren()) {
			checkEntityRecursively(element, child);
		}
	}

	/** Checks the name of a module, package or namespace. */
	private void checkModule(TokenElementInfo element, ShallowEntity entity) {
		List<IToken> nameTokens = new ArrayList<>();
		for (IToken token : entity.ownStartTokens()) {
			ETokenType type = token.getType();
			if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE) {
				break;
			}
			if (type == ETokenType.IDENTIFIER || !nameTokens.isEmpty() && (type == ETokenType.DOT
					|| type == ETokenType.DOUBLE_COLON || type == ETokenType.SCOPE)) {
				nameTokens.add(token);
			}
		}
		if (!nameTokens.isEmpty()) {
			checkName(element, nameTokens, ENamingConventionTokenClass.MODULES, modulePattern);
		}
	}

	/** Checks the name of a method and its parameters, unless the method is ignored. */
	private void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		if (ShallowParsingUtils.isLambdaMethod(entity) || isIgnoredMethodType(entity) || isConstructorOrOperator(entity)) {
			return;
		}
		if (functionalComponentPattern != null && !functionalComponentPattern.isEmpty()
				&& isFunctionalComponent(entity)) {
			checkNamedEntity(element, entity, ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS,
					functionalComponentPattern);
		} else {
			checkNamedEntity(element, entity, ENamingConventionTokenClass.METHODS, methodPattern);
		}
		checkMethodParameters(element, entity);
	}

	/** Returns whether the method is a constructor, destructor or operator, whose name is given by the language. */
	private static boolean isConstructorOrOperator(ShallowEntity entity) {
		String name = entity.getName();
		if (name == null || name.startsWith("~") || name.startsWith("operator")) {
			return true;
		}
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE && name.equals(parent.getName());
	}

	/** Returns whether the method returns markup (JSX), i.e. is a functional component. */
	private static boolean isFunctionalComponent(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		for (int i = 0; i < tokens.size() - 1; i++) {
			if (tokens.get(i).getType() != ETokenType.RETURN) {
				continue;
			}
			int next = i + 1;
			while (next < tokens.size() && tokens.get(next).getType() == ETokenType.LPAREN) {
				next++;
			}
			if (next < tokens.size() && tokens.get(next).getType() == ETokenType.LT) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the names of the given method are not checked (e.g. methods whose name is predefined). */
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		return false;
	}

	/** Checks the names of the parameters of a method. */
	protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
		Optional<CLikeLanguageFeatureParserBase> parser = CLikeLanguageFeatureParserBase.getInstance(language);
		if (parser.isPresent()) {
			for (List<IToken> parameter : parser.get().getSplitParameterTokens(entity)) {
				IToken name = parser.get().getVariableNameFromTokens(parameter);
				if (name != null) {
					checkTokenName(element, name, ENamingConventionTokenClass.METHOD_PARAMETERS,
							methodParameterPattern);
				}
			}
			return;
		}
		for (List<IToken> parameter : splitParameters(entity.ownStartTokens())) {
			IToken name = findDeclaredName(parameter);
			if (name != null) {
				checkTokenName(element, name, ENamingConventionTokenClass.METHOD_PARAMETERS, methodParameterPattern);
			}
		}
	}

	/** Splits the tokens within the first pair of parentheses at the top-level commas. */
	private static List<List<IToken>> splitParameters(List<IToken> tokens) {
		List<List<IToken>> parameters = new ArrayList<>();
		int depth = 0;
		List<IToken> current = null;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN) {
				depth++;
				if (depth == 1) {
					current = new ArrayList<>();
					continue;
				}
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					if (!current.isEmpty()) {
						parameters.add(current);
					}
					return parameters;
				}
			} else if (type == ETokenType.COMMA && depth == 1) {
				parameters.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (depth >= 1) {
				current.add(token);
			}
		}
		return parameters;
	}

	/**
	 * Returns the name declared by the tokens of a single declaration: the last identifier before a default value
	 * (<code>=</code>) and before a type annotation (<code>:</code>), or <code>null</code> if there is none.
	 */
	private static @Nullable IToken findDeclaredName(List<IToken> declaration) {
		IToken name = null;
		for (IToken token : declaration) {
			if (token.getType() == ETokenType.EQ || token.getType() == ETokenType.COLON) {
				break;
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				name = token;
			}
		}
		return name;
	}

	/** Checks the name of an attribute, as a constant if it is one. */
	private void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		if (isConstant(entity)) {
			checkNamedEntity(element, entity, ENamingConventionTokenClass.CONSTANTS, constantPattern);
		} else {
			checkNamedEntity(element, entity, ENamingConventionTokenClass.ATTRIBUTES, attributePattern);
		}
	}

	/** Checks the names of the variables declared by a statement. */
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		if (!VARIABLE_SUBTYPES.contains(entity.getSubtype())) {
			return;
		}
		ENamingConventionTokenClass tokenClass = ENamingConventionTokenClass.LOCAL_VARIABLES;
		PatternList pattern = localVariablePattern;
		if (isGlobal(entity) && isConstant(entity)) {
			tokenClass = ENamingConventionTokenClass.CONSTANTS;
			pattern = constantPattern;
		} else if (isGlobal(entity)) {
			tokenClass = ENamingConventionTokenClass.GLOBAL_VARIABLES;
			pattern = globalVariablePattern;
		}
		for (IToken name : getDeclaredVariableNames(entity)) {
			checkTokenName(element, name, tokenClass, pattern);
		}
	}

	/** Returns the name tokens of the variables declared by the statement. */
	private List<IToken> getDeclaredVariableNames(ShallowEntity statement) {
		Optional<CLikeLanguageFeatureParserBase> parser = CLikeLanguageFeatureParserBase.getInstance(language);
		if (parser.isPresent()) {
			return parser.get().getVariableNamesFromTokens(statement.ownStartTokens());
		}
		IToken name = findDeclaredName(statement.ownStartTokens());
		if (name == null) {
			return List.of();
		}
		return List.of(name);
	}

	/** Returns whether the statement is outside of all methods and types, i.e. declares global names. */
	protected boolean isGlobal(ShallowEntity entity) {
		ShallowEntity ancestor = entity.getParent();
		while (ancestor != null) {
			if (ancestor.getType() == EShallowEntityType.METHOD || ancestor.getType() == EShallowEntityType.TYPE) {
				return false;
			}
			ancestor = ancestor.getParent();
		}
		return true;
	}

	/** Returns whether the entity declares a constant. */
	protected boolean isConstant(ShallowEntity entity) {
		if ("constant".equals(entity.getSubtype()) || "enum literal".equals(entity.getSubtype())) {
			return true;
		}
		return entity.ownStartTokens().stream().anyMatch(token -> CONSTANT_MODIFIERS.contains(token.getType()));
	}

	/** Checks the name of the entity, located at the first of its start tokens that has the name as text. */
	private void checkNamedEntity(TokenElementInfo element, ShallowEntity entity,
			ENamingConventionTokenClass tokenClass, @Nullable PatternList pattern) {
		String name = entity.getName();
		if (name == null) {
			return;
		}
		for (IToken token : entity.ownStartTokens()) {
			if (token.getText().equals(name)) {
				checkTokenName(element, token, tokenClass, pattern);
				return;
			}
		}
	}

	/** Checks the name given by the token and creates a finding if it matches none of the patterns. */
	protected void checkTokenName(TokenElementInfo element, IToken token, ENamingConventionTokenClass tokenClass,
			@Nullable PatternList pattern) {
		checkName(element, List.of(token), tokenClass, pattern);
	}

	/** Checks the name given by the tokens and creates a finding if it matches none of the patterns. */
	private void checkName(TokenElementInfo element, List<IToken> nameTokens, ENamingConventionTokenClass tokenClass,
			@Nullable PatternList pattern) {
		if (pattern == null || pattern.isEmpty()) {
			return;
		}
		StringBuilder name = new StringBuilder();
		for (IToken token : nameTokens) {
			name.append(token.getText());
		}
		if (pattern.matchesAny(name.toString())) {
			return;
		}
		TextRegionLocation location = TextRegionLocationUtils.createTextRegionLocationForFilteredOffsets(
				element.getUniformPath(), nameTokens.getFirst().getOffset(), nameTokens.getLast().getEndOffset(),
				offsetTransformer, rawLineOffsetConverter);
		String message = "Name '" + name + "' does not match the naming convention for "
				+ tokenClass.getUiStringPlural().toLowerCase() + " (" + String.join(" or ", pattern.asStringList())
				+ ")";
		findings.add(element.getUniformPath(), new IndexFinding(language.name(), FINDINGS_CATEGORY, message, location));
	}
}

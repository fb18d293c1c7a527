package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base check for Matlab def-use checks.
 */
public abstract class MatlabDefUseCheckBase extends CheckImplementationBase {
	
	/**
	 * {@link TokenPattern} for variable definitions / declarations. This pattern
	 * allows both regular variable assignments (e.g. `a = ...`) as well as multi output
	 * variable assignment statements (e.g. `[a,b] = ...`).
	 */
	private static final TokenPattern VARIABLE_ASSIGNMENT_AND_DEFINITION_PATTERN;

	static {
		// COMP is accepted as a base so that the placeholder in outputs like `[~, b] = ...` still
		// matches; it is filtered out later.
		TokenPattern baseVariable = new TokenPattern().alternative(ETokenType.IDENTIFIER, ETokenType.COMP);
		TokenPattern memberAccess = new TokenPattern().sequence(ETokenType.DOT)
				.sequence(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true);
		// Only the base name is captured in group 0, so `s.f(1) = ...` records `s` as written, not
		// the member `f`.
		TokenPattern structuredVariable = new TokenPattern().sequence(baseVariable).group(0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
				.repeated(memberAccess);
		// Each element of a multi-output list is captured, in left-to-right order.
		TokenPattern bracketedVariableList = new TokenPattern().sequence(ETokenType.LBRACK)
				.sequence(structuredVariable)
				.repeated(ETokenType.ARRAY_SEPARATOR, structuredVariable)
				.sequence(ETokenType.RBRACK);
		TokenPattern variableAssignment = new TokenPattern()
				.alternative(bracketedVariableList, structuredVariable)
				.sequence(ETokenType.EQ);
		TokenPattern variableDefinition = new TokenPattern()
				.alternative(ETokenType.GLOBAL, ETokenType.PERSISTENT)
				.sequence(ETokenType.IDENTIFIER).group(0);
		VARIABLE_ASSIGNMENT_AND_DEFINITION_PATTERN = new TokenPattern()
				.alternative(variableAssignment, variableDefinition);
	}

	/**
	 * If a token {@link ETokenType#IDENTIFIER} is preceded by any sequence of these
	 * tokens, it is not considered a variable read/usage:
	 * <ul>
	 * <li>In case of `object.property` or `object.get_property()` the
	 * property/method is the {@link ETokenType#IDENTIFIER} and preceded by a
	 * {@link ETokenType#DOT}.
	 * <li>In case of a global variable: `global a`: `a` is preceded by a
	 * {@link ETokenType#GLOBAL}
	 * <li>In case of a persistent: variable `persistent a`: `a` is preceded by a
	 * {@link ETokenType#PERSISTENT}
	 * </ul>
	 */
	protected static final EnumSet<ETokenType> NON_READ_PREDECESSOR_TOKENS = EnumSet.of(ETokenType.DOT,
			ETokenType.GLOBAL, ETokenType.PERSISTENT);
	
	/**
	 * Subtypes of loop entities whose assigned loop variable is not treated as a declaration if
	 * {@link #ignoreLoopOperator()} returns true.
	 */
	private static final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("for", "parfor");

	/**
	 * List of used / defined variable sets (implemented as {@link VariableUsageTracker} to track for scoping. Scopes
	 * are {@link EShallowEntityType#METHOD}s (i.e. the entity type from which they were identified).
	 */
	protected final Deque<VariableUsageTracker> scopeStack = new ArrayDeque<>();

	@Override
	public void execute() throws CheckException {
		checkBlock(context.getRootEntity(getCodeViewOption()));
	}

	/**
	 * Checks the given block in a new scope. Methods of classes and methods nested in a non-method block are checked
	 * recursively in their own scopes; all other children are checked within the current scope.
	 */
	private void checkBlock(ShallowEntity block) {
		// Every block gets its own scope, so variables of one function never count as used by
		// another.
		openNewScope();

		if (EShallowEntityType.METHOD == block.getType()) {
			processMethodSignature(block);
		}

		for (ShallowEntity entity : block.getChildren()) {
			// Class methods are each analyzed in a separate scope, recursively, and the class body
			// itself is not scanned for variables.
			if (EShallowEntityType.TYPE == entity.getType() && entity.getSubtype().equals("class")) {
				List<ShallowEntity> methods = MatlabCheckUtils.getClassMethods(entity);
				for (ShallowEntity method: methods) {
					checkBlock(method);
				}
			} else if (EShallowEntityType.METHOD == entity.getType()
					&& EShallowEntityType.METHOD != block.getType()) {
				checkBlock(entity);
			} else {
				checkEntity(entity);
			}
		}

		// Findings must be created before the scope is popped, because subclasses read the top of
		// the stack.
		createFindings();
		closeCurrentScope();
	}

	/**
	 * Iterates through all children of 'entity' and checks reads/assignments/declarations.
	 * @param entity The SSTE that shall be checked for usages of variables.
	 */
	private void checkEntity(ShallowEntity entity) {

		if (EShallowEntityType.METHOD == entity.getType()) {
			processMethodSignature(entity);
		}

		List<IToken> tokens = entity.ownStartTokens();

		List<IToken> readVariables = parseReads(tokens);
		List<IToken> writtenVariables = parseAssignmentsAndDefinitions(tokens);

		// The sets readVariables and writtenVariables can be overlapping e.g. consider `x = x + 1`
		// we subtract the variables that are written from the variables that are read here, to avoid
		// setting variables as used in cases where they are only written.

		for (IToken writtenVariable: writtenVariables) {
			// Reads are removed by text, so in `x = x + 1` every `x` read in the same entity is
			// dropped, not just the assigned token.
			readVariables.removeIf(token -> token.getText().equals(writtenVariable.getText()));
		}

		readVariables.forEach(this::setVariableUsed);

		// In Loops like `for a = b` `a` and no other variable is declared by the loop decl.
		// In `parfor a = b` it is not declared at all, it is a slice variable.
		if (!LOOP_TYPES.contains(entity.getSubtype()) || !ignoreLoopOperator()) {
			writtenVariables.forEach(this::setVariableDeclared);
		}

		// Children share the current scope, so declarations in nested blocks are visible to reads
		// elsewhere in the function.
		for (ShallowEntity childEntity : entity.getChildren()) {
			checkEntity(childEntity);
		}
	}

	/** Adds input and output parameters of the 'entity'-SSTE into the sets of declared and used variables. */
	private void processMethodSignature(ShallowEntity methodEntity) {
		// Index 0 assumes the method's first included token is the FUNCTION keyword.
		List<IToken> functionDeclarationTokens = MatlabCheckUtils.getFunctionDeclarationTokens(methodEntity.includedTokens(), 0);
		MatlabFunctionDeclaration declaration = MatlabFunctionDeclaration.of(functionDeclarationTokens);
		// Signatures that do not match the declaration pattern are skipped, so their parameters
		// are neither declared nor used.
		if (declaration != null) {
			declaration.getFunctionInputTokens().forEach(this::setVariableDeclared);
			// Outputs are marked used because returning them is their use; inputs must be read in
			// the body to avoid a finding.
			declaration.getFunctionOutputTokens().forEach(this::setVariableUsed); // output parameters count as used
		}
	}

	/**
	 * Returns all tokens in 'tokens' that represent variables that are read in that list.
	 *
	 * @param tokens The token stream potentially containing variable usages.
	 * @return List of tokens representing variable usages/reads in 'tokens'.
	 */
	protected List<IToken> parseReads(List<IToken> tokens) {
		// Identifiers followed by LPAREN are excluded, so `a(1)` is treated as a call, not a read
		// of `a`.
		List<TokenPatternMatch> matches = new TokenPattern()
				.notPrecededBy(NON_READ_PREDECESSOR_TOKENS)
				.sequence(ETokenType.IDENTIFIER).group(0)
				.notFollowedBy(ETokenType.LPAREN) // exclude function invocations in form `name(args)`
				.findAll(tokens);
		return TokenPatternMatch.getAllTokens(matches, 0);
	}

	/**
	 * Returns the tokens representing variable assignments/definitions in 'tokens'.
	 * The var's in multi output variable assignment statements (e.g. `[a,b] = ...`)
	 * are returned in the order they appear on the left hand side.
	 * @param tokens The bare token stream of the current {@link ShallowEntity}.
	 * @return List of tokens representing variables in 'tokens' that are defined, i.e. assignees of an assignment.
	 */
	@VisibleForTesting
	public List<IToken> parseAssignmentsAndDefinitions(List<IToken> tokens) {
		// Only the first match is taken, so one entity yields at most one assignment or
		// definition.
		TokenPatternMatch match = VARIABLE_ASSIGNMENT_AND_DEFINITION_PATTERN.findFirstMatch(tokens);
		if (match == null) {
			return new ArrayList<>();
		}
		return TokenPatternMatch.getAllTokens(List.of(match), 0).stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER) // group 0 may also contain COMP tokens
				.toList();
	}

	private void setVariableUsed(IToken variableToken) {
		scopeStack.getLast().setVariableUsed(variableToken);
	}

	private void setVariableDeclared(IToken variableToken) {
		scopeStack.getLast().setVariableDeclared(variableToken);
	}

	private void openNewScope() {
		scopeStack.addLast(new VariableUsageTracker());
	}

	private void closeCurrentScope() {
		CCSMAssert.isTrue(!scopeStack.isEmpty(), "The scopeStack should not be empty");
		scopeStack.pollLast();
	}

	/**
	 * Generate findings for the last {@link #scopeStack}-Entry after gathering all information about a
	 * {@link EShallowEntityType#METHOD}.
	 */
	protected abstract void createFindings();

	/**
	 * If true, the `x` in `for x = y` is not interpreted as variable declaration. This is fine in the case of the
	 * {@link MatlabUnusedVariableCheck}, but we'd have to resolve this case in a def/use/kill/live analysis.
	 *
	 * @return if the LoopOperator should be ignored
	 */
	protected abstract boolean ignoreLoopOperator();

}

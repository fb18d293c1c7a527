package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This check checks for #if, #ifdef, #ifndef, #else, #elif and #endif and 
 * pairs these using a stack. The check makes sure that every #else, #elif
 * and #endif is paired with a previous #if, #ifdef, #ifndef, #else or #elif,
 * and that all #if, #ifdef and #ifndef have a matching #endif.
 * 
 * There is a finding if there is no #endif for a #if, #ifdef or #ifndef.
 * There is a finding if there is no preceding #if, #ifdef or #ifndef for a #else, #elif or #endif.
 */
@Check(id = "cqse-preprocessor-directive-end", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PreprocessorDirectiveEndCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		checkDirectives(getDirectiveTokens());
	}

	private List<IToken> getDirectiveTokens() throws CheckException {
		return context.getTokens(ECodeViewOption.FILTERED).stream()
				.filter(token -> token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE).collect(Collectors.toList());
	}

	private void checkDirectives(List<IToken> directives) throws CheckException {
		PairList<IToken, EDirectiveType> directivesAndTypes = directives.stream()
				.map(token -> Pair.createPair(token, EDirectiveType.getDirectiveType(
						PreprocessorDirectiveUtils.getDirectiveCommand(token).orElse(null))))
				.collect(PairList.toPairList());

		Stack<Pair<IToken, EDirectiveType>> stack = new Stack<>();
		for (Pair<IToken, EDirectiveType> directiveAndType : directivesAndTypes) {
			handleDanglingDirectives(directiveAndType, stack);
		}
		handleUnclosedDirectives(stack);
	}

	private void handleDanglingDirectives(Pair<IToken, EDirectiveType> directiveAndType,
			Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
		switch (directiveAndType.getSecond()) {
		case OPENING:
			break;
		case BRANCHING:
			// A branch is valid only directly after an opening or another branch; otherwise it is
			// reported and a null-token opening is pushed before the branch itself.
			if (stack.isEmpty() || !OPENING_BRANCHING.contains(stack.peek().getSecond())) {
				// placeholder opening so that the dangling branch is reported only once
				stack.push(Pair.createPair(null, EDirectiveType.OPENING));
				createFinding(directiveAndType.getFirst());
			}
			break;
		case CLOSING:
			// Pops branches down to the nearest opening, so one #endif closes the whole
			// #if/#elif/#else chain.
			while (!stack.isEmpty() && stack.peek().getSecond() != EDirectiveType.OPENING) {
				stack.pop();
			}
			// An #endif with no open directive is reported and changes nothing on the stack.
			if (stack.empty()) {
				createFinding(directiveAndType.getFirst());
			} else {
				stack.pop();
			}
			// Closing and other directives return here, so only openings and branches are pushed.
			return;
		default:
			return;
		}
		stack.push(directiveAndType);
	}

	private void handleUnclosedDirectives(Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
		while (!stack.isEmpty()) {
			Pair<IToken, EDirectiveType> entry = stack.pop();
			// Each remaining entry is reported unless the entry below it is a placeholder; then
			// the entry is a dangling branch that was already reported, and the placeholder is
			// removed with it.
			if (stack.isEmpty() || stack.peek().getFirst() != null) {
				createFinding(entry.getFirst());
			} else {
				stack.pop();
			}
		}
	}

	private void createFinding(IToken token) throws CheckException {
		EDirectiveType type = EDirectiveType
				.getDirectiveType(PreprocessorDirectiveUtils.getDirectiveCommand(token).get());
		switch (type) {
		case OPENING:
			buildFinding("There is no `#endif` found for `" + token.getText() + "`", buildLocation().forToken(token))
					.createAndStore();
			break;
		case BRANCHING:
		case CLOSING:
			buildFinding("There is no `#if`, `#ifdef` or `#ifndef` found for `" + token.getText() + "`",
					buildLocation().forToken(token)).createAndStore();
			break;
		default:
			break;
		}
	}

	/**
	 * List of directive types. Every Type defines a directive and a type. The check
	 * only adds tokens with the type opening or branching in the data structure.
	 */
	private enum EDirectiveType {
		OPENING("#if", "#ifdef", "#ifndef"),
		BRANCHING("#else", "#elif"),
		CLOSING("#endif"),
		/**
		 * Has no keywords, so it matches nothing and is the fallback for unknown commands.
		 */
		OTHER;

		private final Set<String> keywords;

		private EDirectiveType(String... keywords) {
			this.keywords = CollectionUtils.asHashSet(keywords);
		}

		private static EDirectiveType getDirectiveType(String keyword) {
			for (EDirectiveType type : values()) {
				if (type.keywords.contains(keyword)) {
					return type;
				}
			}
			return OTHER;
		}
	}

	private static final EnumSet<EDirectiveType> OPENING_BRANCHING = EnumSet.of(EDirectiveType.OPENING,
			EDirectiveType.BRANCHING);
}

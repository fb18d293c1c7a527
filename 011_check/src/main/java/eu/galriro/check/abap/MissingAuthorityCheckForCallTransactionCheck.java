/*
 * Reports CALL TRANSACTION statements that are not protected by an authority check.
 * isTargetedCallStatement accepts only calls whose second token is TRANSACTION, and
 * processCallStatement then works on the current call held by the base class. A call passes if it
 * carries the WITH AUTHORITY-CHECK addition or names a configured non-critical transaction code.
 * Otherwise the statement where the check is expected is located. If that statement is a call of
 * AUTHORITY_CHECK_TCODE, the call is accepted, but the check itself may still get findings for a
 * wrong or missing tcode or an unhandled not_ok exception.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.FunctionCallInfo;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Missing Authority Check of CALL TRANSACTION statements
 */
@Check(id = "cqse-missing-authority-check-for-call-transaction", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE
})
public class MissingAuthorityCheckForCallTransactionCheck extends CallStatementCheckBase {

	// Function name compared case-sensitively with the function name extracted from the candidate
	// statement.
	static final String AUTHORITY_CHECK_TCODE = "AUTHORITY_CHECK_TCODE";

	private static final String CHECK_NAME = "Missing authority check at CALL TRANSACTION";

	// Each entry is a full-match regular expression against the unquoted literal transaction code;
	// the empty default makes every transaction critical.
	@CheckOption(name = CHECK_NAME + " - Non-critical transactions", description = "Comma separated list of transaction codes(regular expressions) which are non-critical and thus not "
			+ "require an authority-check.")
	private Set<String> nonCriticalTransactions = Collections.emptySet();

	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		return typeOfsecondToken == ETokenType.TRANSACTION;
	}

	@Override
	protected void processCallStatement() throws CheckException {
		if (hasWithAuthorityCheckAddition()) {
			return;
		}
		checkAuthorityCheckBeforeAndCreateFindings();
	}

	private boolean hasWithAuthorityCheckAddition() {
		// Searches the whole call statement from token 0 for WITH directly followed by
		// AUTHORITY-CHECK; -1 means the pair does not occur.
		return TokenStreamUtils.firstTokenOfTypeSequence(getCallStatmentTokens(), 0,
				new ETokenType[] { ETokenType.WITH, ETokenType.AUTHORITY_CHECK }) != -1;
	}

	private void checkAuthorityCheckBeforeAndCreateFindings() throws CheckException {
		// Index 2 is the operand after CALL TRANSACTION, e.g. the literal 'SU01' in CALL
		// TRANSACTION 'SU01'.
		IToken calledTransaction = getCallStatmentTokens().get(2);
		if (isNoncriticalTransaction(calledTransaction)) {
			// skip, since code considered non-critical
			return;
		}

		ShallowEntity expectedAuthorityCheck = findStatementWhichShouldBeAuthorityCheck();
		if (isAuthorityCheck(expectedAuthorityCheck, calledTransaction)) {
			return;
		}

		buildFinding("Missing authority check before CALL TRANSACTION",
				buildLocation().forEntity(getCallStatement())).createAndStore();

	}

	private boolean isNoncriticalTransaction(IToken calledTransaction) {
		String transactionCode = CheckUtils.getUnquotedTextForCharacterLiteral(calledTransaction);
		// No unquoted literal text (e.g. the code is held in a variable), so the call cannot be
		// matched against the option and is treated as critical.
		if (transactionCode == null) {
			return false;
		}
		// String.matches needs the whole code to match, so pattern SE.* accepts SE16 but not
		// XSE16.
		return nonCriticalTransactions.stream().anyMatch(s -> transactionCode.matches(s));
	}

	/**
	 * Returns true if the statement is a valid authority-check for the calledTransaction.
	 */
	private boolean isAuthorityCheck(ShallowEntity entity, IToken calledTransaction) throws CheckException {
		// No preceding statement was found, e.g. the CALL TRANSACTION is the first statement of
		// its block.
		if (entity == null) {
			return false;
		}
		Optional<FunctionCallInfo> functionCallInfo = LanguageFeatureParser.ABAP.getFunctionCallInfo(entity);
		if (!functionCallInfo.isPresent()) {
			return false;
		}
		if (!AUTHORITY_CHECK_TCODE.equals(functionCallInfo.get().getFunctionName())) {
			return false;
		}

		// Returns true even when this records findings, so an ineffective check is reported on the
		// check itself and not also as a missing check.
		createFindingsInCaseOfIneffectiveAuthorityCheck(entity, calledTransaction, functionCallInfo.get());
		return true;
	}

	private void createFindingsInCaseOfIneffectiveAuthorityCheck(ShallowEntity entity, IToken calledTransaction,
			FunctionCallInfo authortiyCheckCallInfo) throws CheckException {
		// Looks up the actual parameter passed for the exporting parameter named tcode.
		Optional<IToken> authorizedTransaction = authortiyCheckCallInfo.getPassedExportingToken("tcode");
		if (!authorizedTransaction.isPresent()) {
			buildFinding("No transaction code passed to authority check before CALL TRANSACTION",
					buildLocation().forEntity(entity)).createAndStore();
		} else if (!TokenUtils.isEqualTypeAndText(authorizedTransaction.get(), calledTransaction)) {
			buildFinding("Ineffective authority check before CALL TRANSACTION: Checks for transaction code "
					+ MarkupUtils.escapeMarkdownRelevantSymbols(authorizedTransaction.get().getText()) + " but called is "
					+ MarkupUtils.escapeMarkdownRelevantSymbols(calledTransaction.getText()),
					buildLocation().forToken(authorizedTransaction.get())).createAndStore();
		}

		// Independent of the tcode result, so one check can yield two findings, one for the tcode
		// and one for the missing not_ok error code.
		if (!authortiyCheckCallInfo.isSettingErrorCodeForException("not_ok")) {
			buildFinding("Ineffective authority check before CALL TRANSACTION: No error code set for exception 'not_ok'",
					buildLocation().forEntity(entity)).createAndStore();
		}

	}

	/** Looks for the AST node of the statement that should be the authority-check. */
	private ShallowEntity findStatementWhichShouldBeAuthorityCheck() throws CheckException {
		// Three cases are tried in order; the first matching case decides which statement is
		// returned.
		ShallowEntity parent = getCallStatement().getParent();

		// Standard case: The CALL TRANSACTION is the first statement inside a block conditional on SY-SUBRC
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(parent) && isFirstChildStatement(getCallStatement())) {
			// Example: AUTHORITY_CHECK_TCODE call, then IF sy-subrc = 0, then CALL TRANSACTION as
			// the first statement inside it; the statement before the IF is returned.
			return getPrecedingStatement(parent);
		}

		// The CALL TRANSACTION occurs in an IF .. ELSE branch
		if (parent.getType() == EShallowEntityType.STATEMENT && "else".equals(parent.getSubtype())
				&& isFirstChildStatement(getCallStatement())) {

			// Since the authority-check must not necessarily be inside the IF-block, we just look
			// for the closest preceding IF statement.
			ShallowEntity ifStatement = findSiblingIfForElse(parent);
			// The IF found as a sibling of the ELSE must also test SY-SUBRC before the statement
			// in front of it is taken; otherwise the fallback below applies.
			if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(ifStatement)) {
				return getPrecedingStatement(ifStatement);
			}
		}

		// Non-standard case: CALL TRANSACTION may occur without prior SY-SUBRC check
		ShallowEntity precedingEntity = getPrecedingStatement(getCallStatement());
		// Skips one SY-SUBRC-conditional statement directly before the call, so a check followed
		// by a separate SY-SUBRC test is still found.
		if (MissingCheckOfSySubrcCheckBase.isConditionalOnSySubrc(precedingEntity)) {
			precedingEntity = getPrecedingStatement(precedingEntity);
		}
		return precedingEntity;
	}

	private ShallowEntity findSiblingIfForElse(ShallowEntity entity) throws CheckException {
		// Collects the IF statements preceding the ELSE at the same level; the last element of the
		// result is returned.
		List<ShallowEntity> ifSiblings = select(entity, "preceding-sibling::STATEMENT[subtype('if')]");
		if (ifSiblings.size() > 0) {
			return ifSiblings.get(ifSiblings.size() - 1);
		}
		return null;
	}

	private static boolean isFirstChildStatement(ShallowEntity entity) {
		// Only STATEMENT children are counted, so entities of other types before the call do not
		// stop it from being first.
		List<ShallowEntity> children = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT);
		if (children.size() < 1) {
			return false;
		}
		return entity.equals(children.get(0));
	}

	private static ShallowEntity getPrecedingStatement(ShallowEntity entity) {
		List<ShallowEntity> siblings = entity.getParent().getChildrenOfType(EShallowEntityType.STATEMENT);
		int entityIndex = siblings.indexOf(entity);
		// Index 0 (first statement) and -1 (not among STATEMENT children) both yield null.
		if (entityIndex > 0) {
			return siblings.get(entityIndex - 1);
		}
		return null;
	}

}

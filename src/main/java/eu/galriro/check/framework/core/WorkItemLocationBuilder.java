package eu.galriro.check.framework.core;

import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.ManualTestCaseDescriber;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.engine.commons.findings.location.ManualTestCaseTextRegionLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueFieldLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueFieldLocation.RawAndFieldSpecific;
import org.solmerio.engine.commons.findings.location.MelnevoIssueLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds locations in a work item (issue, requirement, test case), whose text consists of "key = value" lines parsed
 * into one entity with a child per field. Field locations hold the region of the field's value in the work item text
 * (raw offsets and lines) and the region within the field's text.
 */
public class WorkItemLocationBuilder extends LocationBuilderBase {

	/** The name of the field holding the names of the additional (custom) fields. */
	private static final String ADDITIONAL_FIELD_NAMES = "additionalFieldNames";

	/** The name of the field holding the values of the additional fields, parallel to their names. */
	private static final String ADDITIONAL_FIELD_VALUES = "additionalFieldValues";

	/** The key of the action of a test step. */
	private static final String ACTION_KEY = "action";

	/** The key of the expected result of a test step. */
	private static final String CHECK_KEY = "check";

	/** The text view the entity's tokens refer to. */
	private final ETextViewOption textView;

	/** The entity of the work item. */
	private final ShallowEntity workItemEntity;

	/** The id of the work item. */
	private final String issueId;

	/** Creates a builder for the work item with the given entity and id in the file of the given builder. */
	public WorkItemLocationBuilder(LocationBuilderBase locationBuilder, ETextViewOption textView,
			ShallowEntity workItemEntity, String issueId) {
		super(locationBuilder);
		this.textView = textView;
		this.workItemEntity = workItemEntity;
		this.issueId = issueId;
	}

	/** Returns the location of the whole work item. */
	public MelnevoIssueLocation forWorkItem() {
		return new MelnevoIssueLocation(forElement().getUniformPath(), issueId);
	}

	/**
	 * Returns the location of the whole value of the field with the given key (e.g. "description" or the name of an
	 * additional field); empty if the work item has no such field.
	 */
	public Optional<MelnevoIssueFieldLocation> forAttribute(String key, String value) {
		Optional<List<IToken>> valueTokens = findFieldValueTokens(key);
		if (valueTokens.isEmpty()) {
			return Optional.empty();
		}
		List<IToken> tokens = valueTokens.get();
		IToken first = tokens.get(0);
		IToken last = tokens.get(tokens.size() - 1);
		return forFieldRegion(key, first.getOffset(), last.getEndOffset(), value, 0, Math.max(0, value.length() - 1));
	}

	/**
	 * Returns the location of the region between the given offsets (end inclusive) of the action (or expected result)
	 * of the given test step; empty if the step's text is not found.
	 */
	public Optional<ManualTestCaseTextRegionLocation> forTestStep(ManualTestCase testCase,
			ManualTestCase.TestStep step, int startOffset, int endOffset, boolean isAction) {
		int stepIndex = testCase.getTestSteps().indexOf(step);
		Optional<IToken> literal = findTestStepLiteral(stepIndex, isAction ? ACTION_KEY : CHECK_KEY);
		if (literal.isEmpty()) {
			return Optional.empty();
		}
		String fieldText = isAction ? step.getAction() : step.getCheck();
		int rawStart = toRawOffset(literal.get(), startOffset);
		int rawEnd = toRawOffset(literal.get(), endOffset + 1) - 1;
		return forFieldRegion(ManualTestCaseDescriber.TEST_STEPS_KEY, rawStart, rawEnd, fieldText, startOffset,
				endOffset).map(fieldLocation -> new ManualTestCaseTextRegionLocation(fieldLocation, stepIndex, isAction,
						stepIndex, isAction, List.of()));
	}

	/**
	 * Returns the location of a region of a field: from raw start to raw end offset (inclusive) in the work item text
	 * and from field start to field end offset (inclusive) in the given field text.
	 */
	private Optional<MelnevoIssueFieldLocation> forFieldRegion(String field, int rawStartOffset, int rawEndOffset,
			String fieldText, int fieldStartOffset, int fieldEndOffset) {
		Optional<TextRegionLocation> rawRegion = betweenOffsets(rawStartOffset, rawEndOffset, textView);
		if (rawRegion.isEmpty()) {
			return Optional.empty();
		}
		TextRegionLocation raw = rawRegion.get();
		return Optional.of(new MelnevoIssueFieldLocation(raw.getUniformPath(), issueId,
				new RawAndFieldSpecific(raw.getRawStartOffset(), fieldStartOffset),
				new RawAndFieldSpecific(raw.getRawEndOffset(), fieldEndOffset),
				new RawAndFieldSpecific(raw.getRawStartLine(), lineInField(fieldText, fieldStartOffset)),
				new RawAndFieldSpecific(raw.getRawEndLine(), lineInField(fieldText, fieldEndOffset)), field));
	}

	/** Returns the 1-based line of the given offset in the field text. */
	private static int lineInField(String fieldText, int offset) {
		int end = Math.min(offset, fieldText.length());
		return 1 + (int) fieldText.substring(0, end).chars().filter(c -> c == '\n').count();
	}

	/**
	 * Returns the value tokens of the field with the given key: the field named by the key (or ending with "." and
	 * the key, e.g. "typeInfo.type" for "type"), else the value of the additional field with that name.
	 */
	private Optional<List<IToken>> findFieldValueTokens(String key) {
		Optional<ShallowEntity> field = findField(key, true);
		if (field.isPresent()) {
			return Optional.of(valueTokens(field.get())).filter(tokens -> !tokens.isEmpty());
		}
		Optional<ShallowEntity> names = findField(ADDITIONAL_FIELD_NAMES, false);
		Optional<ShallowEntity> values = findField(ADDITIONAL_FIELD_VALUES, false);
		if (names.isEmpty() || values.isEmpty()) {
			return Optional.empty();
		}
		List<IToken> nameLiterals = literals(valueTokens(names.get()));
		List<IToken> valueLiterals = literals(valueTokens(values.get()));
		for (int i = 0; i < nameLiterals.size() && i < valueLiterals.size(); i++) {
			if (decodeLiteral(nameLiterals.get(i)).equals(key)) {
				return Optional.of(List.of(valueLiterals.get(i)));
			}
		}
		return Optional.empty();
	}

	/** Returns the field of the work item with the given name (or, if allowed, a dotted name ending with it). */
	private Optional<ShallowEntity> findField(String name, boolean allowDottedSuffix) {
		return workItemEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE).stream()
				.filter(field -> name.equals(field.getName())
						|| allowDottedSuffix && field.getName() != null && field.getName().endsWith("." + name))
				.findFirst();
	}

	/**
	 * Returns the string literal holding the action (or expected result) of the test step with the given index, i.e.
	 * the value of the given key in the index-th inline table of the test steps field.
	 */
	private Optional<IToken> findTestStepLiteral(int stepIndex, String key) {
		Optional<ShallowEntity> testSteps = findField(ManualTestCaseDescriber.TEST_STEPS_KEY, false);
		if (stepIndex < 0 || testSteps.isEmpty()) {
			return Optional.empty();
		}
		List<IToken> tokens = valueTokens(testSteps.get());
		int depth = 0;
		int tableIndex = -1;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
				if (type == ETokenType.LBRACE && depth == 2) {
					tableIndex++;
				}
			} else if (type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (tableIndex == stepIndex && depth == 2 && i + 2 < tokens.size()
					&& tokens.get(i).getText().equals(key) && tokens.get(i + 1).getType() == ETokenType.EQ
					&& tokens.get(i + 2).getType() == ETokenType.STRING_LITERAL) {
				return Optional.of(tokens.get(i + 2));
			}
		}
		return Optional.empty();
	}

	/** Returns the tokens of the value of the given field (after its "="). */
	private static List<IToken> valueTokens(ShallowEntity field) {
		List<IToken> tokens = field.includedTokens();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				return tokens.subList(i + 1, tokens.size());
			}
		}
		return List.of();
	}

	/** Returns the string literals among the given tokens. */
	private static List<IToken> literals(List<IToken> tokens) {
		return tokens.stream().filter(token -> token.getType() == ETokenType.STRING_LITERAL).toList();
	}

	/** Returns the text a string literal stands for: without quotes, escapes resolved in "..." literals. */
	private static String decodeLiteral(IToken literal) {
		String text = literal.getText();
		String content = text.substring(1, Math.max(1, text.length() - 1));
		if (text.startsWith("'")) {
			return content;
		}
		return StringEscapeUtils.unescapeJava(content);
	}

	/**
	 * Returns the offset in the work item text of the character at the given offset of the text a string literal
	 * stands for; escape sequences of "..." literals count as one character.
	 */
	private static int toRawOffset(IToken literal, int fieldOffset) {
		String text = literal.getText();
		if (text.startsWith("'")) {
			return literal.getOffset() + 1 + fieldOffset;
		}
		int position = 1;
		for (int decoded = 0; decoded < fieldOffset && position < text.length() - 1; decoded++) {
			position += escapeLength(text, position);
		}
		return literal.getOffset() + position;
	}

	/** Returns the length of the (escaped) character at the given position of a "..." literal's text. */
	private static int escapeLength(String text, int position) {
		if (text.charAt(position) != '\\' || position + 1 >= text.length()) {
			return 1;
		}
		return switch (text.charAt(position + 1)) {
			case 'u' -> 6;
			case 'U' -> 10;
			default -> 2;
		};
	}
}

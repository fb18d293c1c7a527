package eu.galriro.check.framework.shallowparser.languages.wia;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shallow parser for work items (issues, requirements, test cases), whose text consists of "key = value" lines
 * (keys may be dotted, values are literals, arrays or inline tables). The whole text becomes one
 * {@link EShallowEntityType#TYPE} entity with one {@link EShallowEntityType#ATTRIBUTE} child per line, named by
 * its key (e.g. "description" or "typeInfo.type").
 */
public class WorkItemShallowParser extends ShallowParserBase {

	/** The subtype of the entity of the work item. */
	public static final String WORK_ITEM_SUBTYPE = "work item";

	/** The subtype of the entities of the fields. */
	public static final String FIELD_SUBTYPE = "field";

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseEntities(List<IToken> tokens) {
		List<ShallowEntity> entities = new ArrayList<>();
		if (tokens.isEmpty()) {
			return entities;
		}
		ShallowEntity workItem = createEntity(null, EShallowEntityType.TYPE, WORK_ITEM_SUBTYPE, null, tokens, 0);
		int index = 0;
		while (index < tokens.size()) {
			index = parseField(workItem, tokens, index);
		}
		endEntity(workItem, tokens.size(), true);
		entities.add(workItem);
		return entities;
	}

	/**
	 * Parses the field starting at the given index as child of the work item and returns the index after it. A field
	 * without "=" or value ends incomplete at the end of the tokens.
	 */
	private static int parseField(ShallowEntity workItem, List<IToken> tokens, int start) {
		StringBuilder key = new StringBuilder();
		int index = start;
		while (index < tokens.size() && tokens.get(index).getType() != ETokenType.EQ) {
			key.append(tokens.get(index).getText());
			index++;
		}
		ShallowEntity field = createEntity(workItem, EShallowEntityType.ATTRIBUTE, FIELD_SUBTYPE, key.toString(),
				tokens, start);
		if (index + 1 >= tokens.size()) {
			return endEntity(field, tokens.size(), false);
		}
		int end = skipValue(tokens, index + 1);
		boolean completed = end >= 0;
		if (!completed) {
			end = tokens.size();
		}
		return endEntity(field, end, completed);
	}

	/**
	 * Returns the index after the value starting at the given index: a bracketed array or inline table up to its
	 * closing bracket, a signed number or a single token; -1 if a bracket is not closed.
	 */
	private static int skipValue(List<IToken> tokens, int start) {
		ETokenType type = tokens.get(start).getType();
		if (type == ETokenType.PLUS || type == ETokenType.MINUS) {
			return Math.min(start + 2, tokens.size());
		}
		if (type != ETokenType.LBRACK && type != ETokenType.LBRACE) {
			return start + 1;
		}
		int depth = 0;
		for (int index = start; index < tokens.size(); index++) {
			ETokenType current = tokens.get(index).getType();
			if (current == ETokenType.LBRACK || current == ETokenType.LBRACE) {
				depth++;
			} else if ((current == ETokenType.RBRACK || current == ETokenType.RBRACE) && --depth == 0) {
				return index + 1;
			}
		}
		return -1;
	}
}

package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Base class for shallow parsers. It drops comment tokens, lets the subclass recognise the
 * entities via {@link #parseEntities(List)} and offers the subclass the means to create and
 * nest entities.
 */
public abstract class ShallowParserBase implements IShallowParser {

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		List<IToken> codeTokens = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				codeTokens.add(token);
			}
		}
		List<ShallowEntity> entities = parseEntities(codeTokens);
		List<ShallowEntity> siblings = List.copyOf(entities);
		for (ShallowEntity entity : entities) {
			entity.setTopLevelSiblings(siblings);
		}
		return new ArrayList<>(entities);
	}

	/** Returns the top-level entities of the given tokens (without comments). */
	protected abstract List<ShallowEntity> parseEntities(List<IToken> tokens);

	/**
	 * Creates an entity starting at the given token index, as a child of the given parent (or a
	 * top-level entity if the parent is null).
	 */
	protected static ShallowEntity createEntity(@Nullable ShallowEntity parent, EShallowEntityType type,
			String subtype, @Nullable String name, List<IToken> tokens, int startIndex) {
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, startIndex);
		if (parent != null) {
			parent.addChild(entity);
		}
		return entity;
	}

	/**
	 * Ends the entity before the given token index and marks whether it was completed. Returns the
	 * end index (the position after the entity).
	 */
	protected static int endEntity(ShallowEntity entity, int endIndex, boolean completed) {
		entity.setEndTokenIndex(endIndex);
		entity.setCompleted(completed);
		return endIndex;
	}

	/** Marks the entity as continued by its subsequent sibling (e.g. an "if" by an "else"). */
	protected static void markContinued(ShallowEntity entity) {
		entity.setContinued(true);
	}
}

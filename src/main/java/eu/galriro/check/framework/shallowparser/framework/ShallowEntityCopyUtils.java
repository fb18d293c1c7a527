package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Copies trees of shallow entities onto a new token list, keeping the selected tokens of the
 * original list. Entities that lose all of their tokens are dropped.
 */
public class ShallowEntityCopyUtils {

	/** Constructor. */
	private ShallowEntityCopyUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns copies of the given top-level entities (of one file) and their descendants, referring
	 * to a new list holding the tokens of the file accepted by the given predicate.
	 */
	public static List<ShallowEntity> copy(List<ShallowEntity> entities, Predicate<IToken> keepToken) {
		if (entities.isEmpty()) {
			return new ArrayList<>();
		}
		List<IToken> originalTokens = entities.get(0).getAllTokensOfFile();
		List<IToken> keptTokens = new ArrayList<>();
		int[] newIndex = new int[originalTokens.size() + 1];
		for (int i = 0; i < originalTokens.size(); i++) {
			newIndex[i] = keptTokens.size();
			if (keepToken.test(originalTokens.get(i))) {
				keptTokens.add(originalTokens.get(i));
			}
		}
		newIndex[originalTokens.size()] = keptTokens.size();
		List<IToken> tokens = List.copyOf(keptTokens);

		List<ShallowEntity> copies = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			ShallowEntity copy = copy(entity, tokens, newIndex);
			if (copy != null) {
				copies.add(copy);
			}
		}
		List<ShallowEntity> siblings = List.copyOf(copies);
		for (ShallowEntity copy : copies) {
			copy.setTopLevelSiblings(siblings);
		}
		return copies;
	}

	/** Returns the copy of the entity and its descendants, or null if it keeps no tokens. */
	private static @Nullable ShallowEntity copy(ShallowEntity entity, List<IToken> tokens, int[] newIndex) {
		int start = newIndex[entity.getStartTokenIndex()];
		int end = newIndex[entity.getEndTokenIndex()];
		if (start == end && !entity.isEmpty()) {
			return null;
		}
		ShallowEntity copy = new ShallowEntity(entity.getType(), entity.getSubtype(), entity.getName(), tokens, start);
		copy.setEndTokenIndex(end);
		copy.setCompleted(entity.isCompleted());
		copy.setContinued(entity.isContinued());
		for (ShallowEntity child : entity.getChildren()) {
			ShallowEntity childCopy = copy(child, tokens, newIndex);
			if (childCopy != null) {
				copy.addChild(childCopy);
			}
		}
		return copy;
	}
}

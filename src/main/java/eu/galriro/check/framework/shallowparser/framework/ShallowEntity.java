package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * An entity found by a shallow parser: a type, method, attribute, statement, module or meta
 * entity. An entity covers a contiguous range of the token list of its file (start index
 * inclusive, end index exclusive) and may contain child entities, which cover sub ranges. Line
 * numbers of entities are 1-based (token line numbers are 0-based); offsets are those of the
 * tokens (end offset inclusive).
 */
public class ShallowEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The type. */
	private final EShallowEntityType type;

	/** The sub type, e.g. "class", "method" or "if". */
	private final String subtype;

	/** The name, or null for unnamed entities (most statements). */
	private final @Nullable String name;

	/** All tokens of the file the entity was parsed from. */
	private final List<IToken> tokens;

	/** Index of the first token of the entity in {@link #tokens}. */
	private final int startTokenIndex;

	/** Index after the last token of the entity in {@link #tokens}. */
	private int endTokenIndex;

	/** The parent entity, or null for top-level entities. */
	private @Nullable ShallowEntity parent;

	/** The child entities in order of appearance. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** Whether the entity was parsed to its regular end. */
	private boolean completed;

	/**
	 * Whether the entity is continued by its subsequent sibling, e.g. an "if" by its "else" or a
	 * "try" by its "catch".
	 */
	private boolean continued;

	/** The top-level entities parsed together with this one if it is a top-level entity. */
	private List<ShallowEntity> topLevelSiblings = List.of();

	/**
	 * Constructor for parsers and entities wrapping parse results. The entity ends at its start
	 * token and is not completed until {@link #setEndTokenIndex(int)} and
	 * {@link #setCompleted(boolean)} are called.
	 */
	protected ShallowEntity(EShallowEntityType type, String subtype, @Nullable String name, List<IToken> tokens,
			int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = startTokenIndex;
	}

	/** Sets the index after the last token of the entity. */
	protected void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Sets whether the entity was parsed to its regular end. */
	protected void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/** Sets whether the entity is continued by its subsequent sibling. */
	/* package */ void setContinued(boolean continued) {
		this.continued = continued;
	}

	/** Returns the top-level entities parsed together with this top-level entity (or an empty list). */
	/* package */ List<ShallowEntity> getTopLevelSiblings() {
		return topLevelSiblings;
	}

	/** Sets the top-level entities parsed together with this top-level entity. */
	/* package */ void setTopLevelSiblings(List<ShallowEntity> topLevelSiblings) {
		this.topLevelSiblings = topLevelSiblings;
	}

	/** Adds the given child, making this entity its parent. */
	protected void addChild(ShallowEntity child) {
		child.parent = this;
		children.add(child);
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the sub type, e.g. "class", "method", "if" or "simple statement". */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (e.g. of a type, method or attribute) or null if the entity has none. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the parent entity or null for top-level entities. */
	public @Nullable ShallowEntity getParent() {
		return parent;
	}

	/** Returns the child entities. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return CollectionUtils.asUnmodifiable(children);
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return CollectionUtils.filter(children, child -> child.type == childType);
	}

	/** Returns whether the entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns whether the entity was parsed to its regular end (e.g. its closing brace). */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Returns whether the entity is continued by its subsequent sibling, e.g. an "if" by an "else",
	 * a "try" by a "catch" or a "do" by its "while".
	 */
	public boolean isContinued() {
		return continued;
	}

	/** Returns whether the entity contains no tokens. */
	public boolean isEmpty() {
		return endTokenIndex <= startTokenIndex;
	}

	/** Returns all tokens of the file the entity was parsed from. */
	public List<IToken> getAllTokensOfFile() {
		return tokens;
	}

	/** Returns the index of the first token of the entity in {@link #getAllTokensOfFile()}. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/**
	 * Returns the index after the last token of the entity in {@link #getAllTokensOfFile()}
	 * (exclusive end).
	 */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns whether the start token index of the entity denotes a token of the file. */
	public boolean hasValidStartToken() {
		return startTokenIndex >= 0 && startTokenIndex < tokens.size();
	}

	/** Returns all tokens of the entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/**
	 * Returns the tokens of the entity before its first child (all tokens if it has no children),
	 * e.g. the header of a method or control statement including its opening brace.
	 */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = endTokenIndex;
		if (!children.isEmpty()) {
			end = children.get(0).startTokenIndex;
		}
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, end));
	}

	/**
	 * Returns the tokens of the entity after its last child (empty if it has no children), e.g.
	 * the closing brace.
	 */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(tokens.subList(children.getLast().endTokenIndex, endTokenIndex));
	}

	/**
	 * Returns the runs of tokens of the entity that belong to none of its children: the start
	 * tokens, the tokens between children and the end tokens. Empty runs are omitted.
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> result = new ArrayList<>();
		int position = startTokenIndex;
		for (ShallowEntity child : children) {
			addRun(result, position, child.startTokenIndex);
			position = child.endTokenIndex;
		}
		addRun(result, position, endTokenIndex);
		return result;
	}

	/** Adds the tokens between the given indices to the result if there are any. */
	private void addRun(List<UnmodifiableList<IToken>> result, int start, int end) {
		if (start < end) {
			result.add(CollectionUtils.asUnmodifiable(tokens.subList(start, end)));
		}
	}

	/** Returns the first token of the entity (the token at the start index for empty entities). */
	private IToken getStartToken() {
		return tokens.get(Math.min(startTokenIndex, tokens.size() - 1));
	}

	/** Returns the last token of the entity (the start token for empty entities). */
	private IToken getEndToken() {
		if (isEmpty()) {
			return getStartToken();
		}
		return tokens.get(endTokenIndex - 1);
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		return getStartToken().getLineNumber() + 1;
	}

	/**
	 * Returns the 1-based line of the last token. For tokens spanning several lines (e.g. block
	 * comments or multi-line literals) the line in which the token ends is returned.
	 */
	public int getEndLine() {
		IToken endToken = getEndToken();
		return endToken.getLineNumber() + 1 + (int) endToken.getText().chars().filter(c -> c == '\n').count();
	}

	/** Returns the 0-based offset of the first character of the entity. */
	public int getStartOffset() {
		return getStartToken().getOffset();
	}

	/** Returns the 0-based offset of the last character of the entity (inclusive). */
	public int getEndOffset() {
		return getEndToken().getEndOffset();
	}

	/** Returns the 1-based lines of the entity (start and end inclusive). */
	public LineBasedRegion getLineBasedRegion() {
		return new LineBasedRegion(getStartLine(), getEndLine());
	}

	/**
	 * Traverses this entity and its descendants depth-first with the given visitor. The children of
	 * an entity are only visited if {@link IShallowEntityVisitor#visit(ShallowEntity)} returns true.
	 */
	public void traverse(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			traverse(children, visitor);
		}
		visitor.endVisit(this);
	}

	/** Traverses all given entities (see {@link #traverse(IShallowEntityVisitor)}). */
	public static void traverse(Collection<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : entities) {
			entity.traverse(visitor);
		}
	}

	/**
	 * Returns a one-line description of the entity: type, sub type, name and lines, without its
	 * children.
	 */
	public String toLocalString() {
		StringBuilder description = new StringBuilder();
		description.append(type).append(": ").append(subtype);
		if (name != null) {
			description.append(": ").append(name);
		}
		description.append(" (lines ").append(getStartLine()).append('-').append(getEndLine()).append(')');
		if (!completed) {
			description.append(" [incomplete]");
		}
		return description.toString();
	}

	/** Returns the description of this entity and all descendants, indented by nesting. */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		appendTree(result, "");
		return result.toString();
	}

	/** Appends the descriptions of this entity and its descendants with the given indentation. */
	private void appendTree(StringBuilder result, String indentation) {
		result.append(indentation).append(toLocalString()).append('\n');
		for (ShallowEntity child : children) {
			child.appendTree(result, indentation + "  ");
		}
	}
}

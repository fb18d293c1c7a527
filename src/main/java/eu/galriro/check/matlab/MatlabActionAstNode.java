package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A node of the abstract syntax tree of MATLAB action code. A node covers a contiguous range of the parsed
 * tokens (comments excluded); its children cover sub-ranges of it.
 */
public class MatlabActionAstNode {

	/** The kind of the node. */
	private final EMatlabActionEntityType type;

	/** The tokens covered by the node. */
	private final List<IToken> tokens;

	/** The child nodes in source order. */
	private final List<MatlabActionAstNode> children;

	/** Constructor. */
	/* package */ MatlabActionAstNode(EMatlabActionEntityType type, List<IToken> tokens,
			List<MatlabActionAstNode> children) {
		this.type = type;
		this.tokens = List.copyOf(tokens);
		this.children = List.copyOf(children);
	}

	/** Returns the kind of the node. */
	public EMatlabActionEntityType getType() {
		return type;
	}

	/** Returns the (unmodifiable) tokens covered by the node. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the (unmodifiable) child nodes in source order. */
	public List<MatlabActionAstNode> getChildren() {
		return children;
	}

	/** Returns the tree below this node, one node per line with its type and token texts, indented by depth. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTree(builder, 0);
		return builder.toString();
	}

	/** Appends the line of this node and of its descendants. */
	private void appendTree(StringBuilder builder, int depth) {
		builder.append("  ".repeat(depth)).append(type);
		// line ends and blanks separating array elements carry no text worth showing
		String text = tokens.stream()
				.filter(token -> token.getType() != ETokenType.EOL && token.getType() != ETokenType.ARRAY_SEPARATOR)
				.map(IToken::getText).collect(Collectors.joining(" "));
		if (!text.isEmpty()) {
			builder.append(": ").append(text);
		}
		builder.append('\n');
		for (MatlabActionAstNode child : children) {
			child.appendTree(builder, depth + 1);
		}
	}
}

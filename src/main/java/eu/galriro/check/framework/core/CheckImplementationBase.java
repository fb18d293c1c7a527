package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.StringFunction;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of all checks (classes annotated with {@link Check}). A check is initialized once
 * with its options set and is then executed for each file its context is set to.
 */
public abstract class CheckImplementationBase {

	/** The context of the file the check currently runs on. */
	protected ICheckContext context;

	/**
	 * Prepares the check after its options were set, before it runs on any file. Checks override
	 * this to compile patterns or parse option values; by default there is nothing to prepare.
	 */
	public void initialize() throws CheckException {
		// Nothing to prepare for checks that do not override this.
	}

	/** Runs the check on the file of the {@link #context}. */
	public abstract void execute() throws CheckException;

	/** Returns the code view the check reads tokens and entities in. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** Starts a finding with the given message at the given location. */
	protected CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		return context.buildFinding(message, location);
	}

	/**
	 * Starts a finding with the given message at the given location or, if there is none, for the
	 * whole file.
	 */
	protected CheckFindingBuilderBase buildFinding(String message, Optional<? extends ElementLocation> location) {
		return context.buildFinding(message, location.isPresent() ? location.get()
				: new ElementLocation(context.getUniformPath()));
	}

	/** Returns a builder for locations in the current file. */
	protected LocationBuilderBase buildLocation() {
		return context.buildLocation();
	}

	/**
	 * Creates one finding with the given message for each region from a start token to the
	 * corresponding end token, with the properties at the same index. The findings belong together:
	 * each gets the locations of the others as sibling locations.
	 */
	protected void createFindingForSiblings(String message, PairList<IToken, IToken> startAndEndTokens,
			List<FindingPropertyList> properties) {
		List<ElementLocation> locations = new ArrayList<>();
		for (int i = 0; i < startAndEndTokens.size(); i++) {
			Optional<? extends ElementLocation> location = buildLocation()
					.betweenTokens(startAndEndTokens.getFirst(i), startAndEndTokens.getSecond(i));
			locations.add(location.isPresent() ? location.get() : buildLocation().forElement());
		}
		for (int i = 0; i < locations.size(); i++) {
			List<ElementLocation> siblings = new ArrayList<>(locations);
			siblings.remove(i);
			buildFinding(message, locations.get(i)).addFindingProperties(properties.get(i))
					.addSiblingLocations(siblings).createAndStore();
		}
	}

	/**
	 * Creates one finding with the given message for each of the entities (from its first to its
	 * last token), each with the others as sibling locations.
	 */
	protected void createFindingForSiblingEntities(String message, List<ShallowEntity> entities) {
		PairList<IToken, IToken> startAndEndTokens = new PairList<>();
		List<FindingPropertyList> properties = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			List<IToken> tokens = entity.includedTokens();
			startAndEndTokens.add(tokens.get(0), tokens.get(tokens.size() - 1));
			properties.add(new FindingPropertyList());
		}
		createFindingForSiblings(message, startAndEndTokens, properties);
	}

	/**
	 * Returns the options of the check that are not declared as {@code CheckOption} fields, for the
	 * check with the given readable name. By default there are none.
	 */
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		return List.of();
	}

	/**
	 * Returns the entities of the current file (in the check's code view) selected by the given
	 * XPath expression, evaluated from the file's root entity. See
	 * {@link #select(ShallowEntity, String)}.
	 */
	protected List<ShallowEntity> select(String xpath) throws CheckException {
		return select(context.getRootEntity(getCodeViewOption()), xpath);
	}

	/**
	 * Returns the entities selected by the given XPath expression, evaluated with the given entity as
	 * context node. Entities are elements named by their type (e.g. {@code METHOD}) whose children
	 * are their child entities; the document node is the file's root entity. Besides the standard
	 * functions, predicates can use {@code subtype('s')} (subtype equals s), {@code type('T')}
	 * (type name equals T, ignoring case), {@code name-matches('regex')} (name matches the regex),
	 * {@code modifiers('m')} (the entity's header has the modifier m) and {@code anytoken('TYPE')}
	 * (one of the entity's own start tokens has the token type named TYPE) and
	 * {@code tokens('a', 'b', ...)} (the entity's own start tokens include all the given texts).
	 * Inside predicates, "|" combines conditions like "or".
	 */
	public static List<ShallowEntity> select(ShallowEntity entity, String xpath) throws CheckException {
		try {
			XPath compiledXPath = new BaseXPath(replaceUnionsInPredicates(xpath), ShallowEntityNavigator.INSTANCE);
			compiledXPath.setFunctionContext(ShallowEntityNavigator.FUNCTIONS);
			return compiledXPath.selectNodes(entity).stream().filter(ShallowEntity.class::isInstance)
					.map(ShallowEntity.class::cast).toList();
		} catch (JaxenException e) {
			throw new CheckException("Invalid entity selection " + xpath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Replaces the union operators ("|") inside predicates by "or", so that predicates can combine
	 * conditions such as {@code subtype('a') | subtype('b')} with "|". In the boolean context of a
	 * predicate, a union of node sets is true exactly if one of them is not empty, so this keeps the
	 * meaning of unions of node sets.
	 */
	private static String replaceUnionsInPredicates(String xpath) {
		StringBuilder result = new StringBuilder();
		int predicateDepth = 0;
		char quote = 0;
		for (char c : xpath.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '[') {
				predicateDepth++;
			} else if (c == ']') {
				predicateDepth--;
			} else if (c == '|' && predicateDepth > 0) {
				result.append(" or ");
				continue;
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Presents shallow entities as an XML tree to the XPath engine: entities are elements named by
	 * their type, and the document node is the root entity of the file (or, for entities not below
	 * a root entity, a {@link FileRoot} above the topmost entity).
	 */
	private static class ShallowEntityNavigator extends DefaultNavigator {

		private static final long serialVersionUID = 1;

		/** The only instance. */
		private static final ShallowEntityNavigator INSTANCE = new ShallowEntityNavigator();

		/** Token types ending the header part that holds an entity's modifiers. */
		private static final Set<ETokenType> MODIFIER_SECTION_END = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACE,
				ETokenType.EQ, ETokenType.SEMICOLON, ETokenType.COLON);

		/** The standard XPath functions plus the entity functions. */
		private static final XPathFunctionContext FUNCTIONS = new XPathFunctionContext(false);

		static {
			registerEntityFunction("subtype", (entity, value) -> entity.getSubtype().equals(value));
			registerEntityFunction("type", (entity, value) -> entity.getType().name().equalsIgnoreCase(value));
			registerEntityFunction("name-matches",
					(entity, regex) -> entity.getName() != null && entity.getName().matches(regex));
			registerEntityFunction("modifiers", ShallowEntityNavigator::hasModifier);
			FUNCTIONS.registerFunction(null, "tokens", (functionContext, args) -> {
				List<?> nodes = functionContext.getNodeSet();
				if (nodes.isEmpty() || !(nodes.get(0) instanceof ShallowEntity entity)) {
					return false;
				}
				List<String> texts = entity.ownStartTokens().stream().map(IToken::getText).toList();
				for (Object argument : args) {
					if (!texts.contains(StringFunction.evaluate(argument, functionContext.getNavigator()))) {
						return false;
					}
				}
				return true;
			});
			registerEntityFunction("anytoken", (entity, tokenType) -> entity.ownStartTokens().stream()
					.anyMatch(token -> token.getType().name().equals(tokenType)));
		}

		/**
		 * Registers a function with one string argument that tests the context entity; on other
		 * nodes it is false.
		 */
		private static void registerEntityFunction(String name, BiPredicate<ShallowEntity, String> test) {
			FUNCTIONS.registerFunction(null, name, (functionContext, args) -> {
				if (args.size() != 1) {
					throw new FunctionCallException(name + "() requires one argument");
				}
				String value = StringFunction.evaluate(args.get(0), functionContext.getNavigator());
				List<?> nodes = functionContext.getNodeSet();
				return !nodes.isEmpty() && nodes.get(0) instanceof ShallowEntity entity
						&& !(entity instanceof DocumentRootShallowEntity) && test.test(entity, value);
			});
		}

		/**
		 * Returns whether the given modifier (ignoring case) is one of the tokens of the entity's
		 * header before its parameter list, body or initializer.
		 */
		private static boolean hasModifier(ShallowEntity entity, String modifier) {
			for (IToken token : entity.ownStartTokens()) {
				if (MODIFIER_SECTION_END.contains(token.getType())) {
					return false;
				}
				if (token.getText().equalsIgnoreCase(modifier)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Iterator<?> getChildAxisIterator(Object contextNode) {
			if (contextNode instanceof FileRoot(ShallowEntity topEntity)) {
				return List.of(topEntity).iterator();
			}
			if (contextNode instanceof ShallowEntity entity) {
				return entity.getChildren().iterator();
			}
			return Collections.emptyIterator();
		}

		@Override
		public Iterator<?> getParentAxisIterator(Object contextNode) {
			Object parent = getParentNode(contextNode);
			if (parent == null) {
				return Collections.emptyIterator();
			}
			return List.of(parent).iterator();
		}

		@Override
		public Object getParentNode(Object contextNode) {
			if (!(contextNode instanceof ShallowEntity entity) || entity instanceof DocumentRootShallowEntity) {
				return null;
			}
			if (entity.getParent() == null) {
				return new FileRoot(entity);
			}
			return entity.getParent();
		}

		@Override
		public Object getDocumentNode(Object contextNode) {
			if (contextNode instanceof FileRoot) {
				return contextNode;
			}
			ShallowEntity top = (ShallowEntity) contextNode;
			while (top.getParent() != null) {
				top = top.getParent();
			}
			if (top instanceof DocumentRootShallowEntity) {
				return top;
			}
			return new FileRoot(top);
		}

		@Override
		public boolean isDocument(Object object) {
			return object instanceof DocumentRootShallowEntity || object instanceof FileRoot;
		}

		@Override
		public boolean isElement(Object object) {
			return object instanceof ShallowEntity && !(object instanceof DocumentRootShallowEntity);
		}

		@Override
		public String getElementName(Object element) {
			return ((ShallowEntity) element).getType().name();
		}

		@Override
		public String getElementQName(Object element) {
			return getElementName(element);
		}

		@Override
		public String getElementNamespaceUri(Object element) {
			return "";
		}

		@Override
		public String getElementStringValue(Object element) {
			ShallowEntity entity = (ShallowEntity) element;
			return entity.getName() == null ? "" : entity.getName();
		}

		@Override
		public boolean isAttribute(Object object) {
			return false;
		}

		@Override
		public boolean isNamespace(Object object) {
			return false;
		}

		@Override
		public boolean isComment(Object object) {
			return false;
		}

		@Override
		public boolean isText(Object object) {
			return false;
		}

		@Override
		public boolean isProcessingInstruction(Object object) {
			return false;
		}

		@Override
		public String getAttributeNamespaceUri(Object attribute) {
			return "";
		}

		@Override
		public String getAttributeName(Object attribute) {
			return "";
		}

		@Override
		public String getAttributeQName(Object attribute) {
			return "";
		}

		@Override
		public String getCommentStringValue(Object comment) {
			return "";
		}

		@Override
		public String getAttributeStringValue(Object attribute) {
			return "";
		}

		@Override
		public String getNamespaceStringValue(Object namespace) {
			return "";
		}

		@Override
		public String getTextStringValue(Object text) {
			return "";
		}

		@Override
		public String getNamespacePrefix(Object namespace) {
			return "";
		}

		@Override
		public XPath parseXPath(String xpath) throws JaxenException {
			return new BaseXPath(xpath, this);
		}
	}

	/** The document node above the given topmost entity of a tree that has no root entity. */
	private record FileRoot(ShallowEntity topEntity) {
	}
}

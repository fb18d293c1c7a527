package eu.galriro.check.java.concurrency;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.util.tokens.TokenPattern.text;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Report findings for method bodies that *obviously* suffer from thread
 * interleaving.
 */
@Check(id = "cqse-avoid-thread-interleaving-on-concurrent-map-operations", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidThreadInterleavingOnConcurrentMapOperations extends CheckImplementationBase {

	/** The long name of this check */
	private static final String CHECK_NAME = "Avoid thread interleaving between read and update operations in `ConcurrentMap`";

	/** The finding message of this check */
	private static final String FINDING_MESSAGE = CHECK_NAME + ": {0}";

	/** Index of the receiver match group. */
	private static final int RECEIVER_GROUP = 0;

	/** Search pattern for read-oriented {@link ConcurrentMap} operations. */
	/*
	 * TODO: Also search for
	 * 
	 * map.forEach ...
	 * 
	 * map.replaceAll ...
	 * 
	 * for (Map.Entry<K,V> entry : map.entrySet())
	 * 
	 * ...
	 */
	private static final TokenPattern READ_OPERATION_PATTERN = new TokenPattern() //
			.sequence(IDENTIFIER).group(RECEIVER_GROUP) //
			.sequence(DOT) //
			.alternative(text("containsKey"), // Read-only operation for concurrent maps.
					text("get"), // Read-only operation for concurrent maps.
					text("getOrDefault") // Read-only operation for concurrent maps.
					) //
			.sequence(LPAREN);

	/**
	 * Search pattern for "update"-like {@link ConcurrentMap} operations.
	 */
	private static final TokenPattern UPDATE_OPERATION_PATTERN = new TokenPattern() //
			.sequence(IDENTIFIER).group(RECEIVER_GROUP) //
			.sequence(DOT) //
			.alternative(text("put"), //
					text("remove") //
			) //
			.sequence(LPAREN);

	/** Set of concurrent map types that will be analyzed. */
	private static final Set<String> CONCURRENT_MAP_TYPES = Set.of("ConcurrentMap", "ConcurrentHashMap",
			"ConcurrentNavigableMap", "ConcurrentSkipListMap");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {

			// A lambda's tokens are also part of the enclosing method, which is processed on its
			// own, so handling lambdas separately would report the same receiver twice.
			if ("lambda".equals(method.getSubtype())) {
				// Skip methods that represent lambdas
				continue;
			}

			processEntity(method);
		}
	}

	/**
	 * Find usages of both read and update operations on the same map in the same
	 * method.
	 */
	private void processEntity(ShallowEntity method) throws CheckException {
		List<IToken> tokens = method.includedTokens();
		List<TokenPatternMatch> readOperations = READ_OPERATION_PATTERN.findAll(tokens);
		// The pattern searches are cheaper than type resolution, so methods lacking either
		// operation kind are rejected before any type lookup.
		if (readOperations.isEmpty()) {
			// Bail out if there are no read operations.
			return;
		}

		List<TokenPatternMatch> updateOperations = UPDATE_OPERATION_PATTERN.findAll(tokens);
		if (updateOperations.isEmpty()) {
			// Bail out if there are no update operations.
			return;
		}

		// Receivers are keyed by declaring entity as well as name, so two variables with the same
		// name in different scopes do not count as the same map.
		Set<Pair<ShallowEntity, String>> readReceivers = getReceivers(method, readOperations);
		Set<Pair<ShallowEntity, String>> updatedReceivers = getReceivers(method, updateOperations);

		// TODO: Only report offsets when both the read and the update operation happen
		// in the same branch. For branching statements, report on the enclosing
		// statement instead of the individual receiver. Similarly, do not report
		// findings inside catch sections.

		for (Pair<ShallowEntity, String> receiver : Sets.intersection(readReceivers, updatedReceivers)) {
			ShallowEntity declaringEntity = receiver.getFirst();
			String receiverVariable = receiver.getSecond();

			buildFinding(MessageFormat.format(FINDING_MESSAGE, receiverVariable),
					buildLocation().forEntity(declaringEntity)).createAndStore();
		}
	}

	/** Create a set of "effective" receivers for the given {@code operations}. */
	private Set<Pair<ShallowEntity, String>> getReceivers(ShallowEntity method, List<TokenPatternMatch> operations)
			throws CheckException {
		Set<Pair<ShallowEntity, String>> receivers = new HashSet<>();
		for (TokenPatternMatch operation : operations) {
			// The receiver group always holds exactly one identifier token, because the pattern
			// places only one IDENTIFIER in it.
			IToken receiverToken = Iterables.getOnlyElement(operation.groupTokens(RECEIVER_GROUP));
			String receiver = receiverToken.getText();

			// Every matched token comes from the method's own tokens, so failing to find its owner
			// points to an inconsistent syntax tree and aborts the check.
			ShallowEntity entity = findOwningEntity(method, receiverToken)
					.orElseThrow(() -> new CheckException("Could not find shallow entity for " + receiver));
			// Type lookup is done in the innermost owning entity so that locals declared in nested
			// blocks are visible.
			ScopedTypeLookup types = context.getTypeResolution(getCodeViewOption()).getTypeLookup(entity);
			TypedVariable receiverType = types.getTypeInfo(receiver);
			if (receiverType == null) {
				// Could not find any type information for this variable.
				continue;
			}

			// Generic parameters are stripped so that, for example, ConcurrentHashMap<String,
			// Integer> matches the plain name; the names are unqualified.
			if (!CONCURRENT_MAP_TYPES.contains(receiverType.getTypeNameWithoutGenericTypeParameter())) {
				// Only consider ConcurrentMap receivers.
				continue;
			}

			ShallowEntity declaringEntity = receiverType.getDeclaringEntity();
			receivers.add(Pair.createPair(declaringEntity, receiver));
		}
		return receivers;
	}

	/**
	 * Find the most specific {@link ShallowEntity} somewhere in the hierarchy of
	 * {@code searchRoot} to which {@code token} belongs.
	 */
	private static Optional<ShallowEntity> findOwningEntity(ShallowEntity searchRoot, IToken token) {
		// TODO: Move this method (or another implementation) to
		// ShallowEntityTraversalUtils.
		class ShallowEntityVisitor implements IShallowEntityVisitor {

			/** Most specific {@link ShallowEntity} to which {@code token} belongs. */
			private ShallowEntity surroundingEntity;

			@Override
			public boolean visit(ShallowEntity entity) {
				// Only the entity's own tokens are compared, not those of its children, so the
				// first match is the entity that owns the token directly.
				if (entity.ownTokens().stream().anyMatch(tokens -> tokens.contains(token))) {
					this.surroundingEntity = entity;
					// Returning false stops descent once the owner is found; an entity's own
					// tokens do not appear in its children, so searching below it would be
					// pointless.
					return false;
				}
				return true;
			}
		}

		ShallowEntityVisitor visitor = new ShallowEntityVisitor();
		searchRoot.traverse(visitor);
		return Optional.ofNullable(visitor.surroundingEntity);
	}
}

package eu.galriro.check.java.concurrency;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * An enum or class is considered thread-safe if either: <br>
 * - there is a synchronized method <br>
 * - there are volatile attributes <br>
 * - it uses the java.util.concurrent api <br>
 * 
 * For identifying Java imports which indicate thread-safety concerns this check
 * uses a regular expression which can be configured. <br>
 * <br>
 * If a thread-safe enum or class does not have a documentation comment associated with it,
 * it is flagged.
 * 
 */
@Check(id = "cqse-document-thread-safe-classes", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DocumentThreadSafeClassesCheck extends CheckImplementationBase {

	/** Check name. */
	private static final String CHECK_NAME = "Document thread-safe classes";

	/** The regular expression for identifying Java imports for concurrency APIs.. */
	@CheckOption(name = "Document thread-safe classes - Concurrency APIs", description = "Regular expression for identifying Java imports "
			+ "which, when used, hint at the class being thread-safe..")
	private String concurrencyApiRegex = "java\\.util\\.concurrent\\.(?!Callable|TimeUnit)";

	/** Pattern for {@link #concurrencyApiRegex}. */
	private Pattern concurrencyApiPattern;

	/** If a comment matches this regex then it is considered as documenting the fact that the class is thread-safe. */
	@CheckOption(name = "Document thread-safe classes - Comments documenting thread-safety", description = "If the regular expression matches the comment"
			+ " then it is considered as documenting the fact that the class is thread-safe.")
	private String threadSafeRegex = "thread-?safe|concurren(t|cy)|parallel";

	/** Pattern for {@link #threadSafeRegex}. */
	private Pattern threadSafePattern;

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// Compiled once per check run, so a malformed option regex fails here before any file is
		// processed.
		concurrencyApiPattern = Pattern.compile(concurrencyApiRegex);
		// DOTALL lets "." in a configured regex span line breaks inside multi-line comments.
		threadSafePattern = Pattern.compile(threadSafeRegex, Pattern.DOTALL);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);
		for (ShallowEntity type : types) {
			// Interfaces, annotations and other type subtypes are never flagged; only classes and
			// enums are checked.
			if (!("class".equals(type.getSubtype()) || "enum".equals(type.getSubtype()))) {
				continue;
			}
			processEntity(type);
		}
	}

	/**
	 * Check if the entity could be a thread-safe class and a suitable comment exists for the entity if that's the
	 * case.
	 */
	private void processEntity(ShallowEntity type) throws CheckException {
		if (!mightBeThreadSafe(type)) {
			return;
		}

		Optional<IToken> javadocComment = findJavadocComment(type);
		// A finding is raised both when no documentation comment precedes the type and when one
		// exists but never matches the thread-safety regex.
		if (!javadocComment.isPresent() || !isUsefulComment(javadocComment.get())) {
			buildFinding(CHECK_NAME, buildLocation().forEntity(type)).createAndStore();
		}
	}

	/**
	 * Returns <code>true</code> if the given class potentially is a thread-safe class (based on heuristics).
	 */
	private boolean mightBeThreadSafe(ShallowEntity type) throws CheckException {
		// Short-circuit order puts the cheap token scans first; the import scan walks up to the
		// root and runs a selection.
		return hasSynchronizedMethod(type) || hasVolativeFields(type) || hasConcurrencyApiImports(type);
	}

	/**
	 * Returns <code>true</code> if the class contains a synchronized method.
	 */
	private static boolean hasSynchronizedMethod(ShallowEntity type) {
		// Non-recursive listing means a synchronized method in a nested type does not mark the
		// outer type; the nested type is checked on its own.
		return ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(Collections.singleton(type),
				EShallowEntityType.METHOD).stream()
				.anyMatch(method -> TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.SYNCHRONIZED));
	}

	/**
	 * Returns <code>true</code> if the class contains a volatile field.
	 */
	private static boolean hasVolativeFields(ShallowEntity type) {
		return ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(Collections.singleton(type),
				EShallowEntityType.ATTRIBUTE).stream()
				.anyMatch(attribute -> TokenStreamUtils.contains(attribute.ownStartTokens(), ETokenType.VOLATILE));
	}

	/**
	 * Returns <code>true</code> if the file containing the given class/enum declares any concurrency API imports. The
	 * imports are found as top-level import entities of the file's root entity.
	 */
	private boolean hasConcurrencyApiImports(ShallowEntity type) throws CheckException {
		// The root is the ancestor without a parent; imports live there, not under the type. An
		// orphaned type is reported as a check failure, not skipped.
		ShallowEntity root = ShallowEntityTraversalUtils
				.findParentEntity(type, entity -> entity.getParent() == null)
				.orElseThrow(() -> new CheckException("No root entity; should never happen."));
		// Every type in the file shares the same imports, so one concurrency import marks every
		// class and enum in that file.
		return select(root, "./META[subtype('import')]").stream()
				.anyMatch(importStatement -> isConcurrencyApiImport(importStatement.toString()));
	}

	/** Returns <code>true</code> if the import matches {@link #concurrencyApiPattern}. */
	private boolean isConcurrencyApiImport(String importStatement) {
		// find() rather than matches(): the default regex only needs to occur somewhere in the
		// import text, and its negative lookahead exempts Callable and TimeUnit.
		return concurrencyApiPattern.matcher(importStatement).find();
	}

	/** Returns <code>true</code> if the comment token matches the {@link #threadSafePattern}. */
	private boolean isUsefulComment(IToken commentToken) {
		// Comment delimiters are stripped first, so the regex is applied to the comment body only.
		String commentContent = LanguageProperties.of(commentToken.getLanguage())
				.getCommentContent(commentToken.getText());
		return threadSafePattern.matcher(commentContent).find();
	}

	/**
	 * Finds the last javadoc comment before the given entity. This is the best guess for a comment that is attached to
	 * a class. Annotations of the entity are skipped, but any other non-comment token ends the search.
	 */
	private Optional<IToken> findJavadocComment(ShallowEntity type) throws CheckException {
		List<IToken> allTokens = context.getTokens(getCodeViewOption());
		ListIterator<IToken> it = allTokens
				.listIterator(TokenStreamUtils.indexOfByOffset(allTokens, type.getStartOffset()));
		// Annotations sit between the Javadoc and the class keyword; without skipping them the
		// search would stop at the first annotation token.
		List<ShallowEntity> annotations = CLikeLanguageFeatureParserBase.getAnnotations(type);
		while (it.hasPrevious()) {
			IToken token = it.previous();
			if (isInside(token, annotations)) {
				continue;
			}
			// Any code token, such as the end of a previous declaration, ends the search, so a
			// Javadoc belonging to an earlier member is never picked up.
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				break;
			}
			// Line and block comments are passed over; the nearest documentation comment wins even
			// if plain comments lie between it and the type.
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {
				return Optional.of(token);
			}
		}
		return Optional.empty();
	}

	/** Returns <code>true</code> if the token is inside one of the entities. */
	private static boolean isInside(IToken token, Collection<ShallowEntity> entities) {
		return entities.stream().anyMatch(entity -> isInside(token, entity));
	}

	/** Returns <code>true</code> if the token is inside the entity. */
	private static boolean isInside(IToken token, ShallowEntity entity) {
		// Inclusive on both ends, so a token exactly spanning the entity still counts as inside.
		return entity.getStartOffset() <= token.getOffset() && token.getEndOffset() <= entity.getEndOffset();
	}
}

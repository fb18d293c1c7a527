package com.melnevo.index.comment_analysis;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Finds the interface comments of the types, methods and attributes of one source file, and checks the completeness of
 * the interface documentation: each entity chosen by a selector must have an interface comment. Subclasses say where
 * the interface comment of an entity stands in their languages.
 */
public abstract class CommentCompletenessAnalyzerBase {

	/** The languages whose interface comment completeness can be analyzed. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.JAVA,
			ELanguage.CS, ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.GO,
			ELanguage.GROOVY, ELanguage.XTEND, ELanguage.GOSU, ELanguage.PHP, ELanguage.RUST, ELanguage.ABAP,
			ELanguage.MATLAB, ELanguage.PYTHON));

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "Comments";

	/** The group of the findings for entities without interface comment. */
	public static final String MISSING_INTERFACE_COMMENT_GROUP = "Missing Interface Comment";

	/** The sub types of the meta entities (annotations, decorators, attributes) that stand between a comment and its entity. */
	private static final Set<String> ANNOTATION_SUB_TYPES = Set.of("annotation", "decorator", "attribute",
			"attribute annotation");

	/** The tokens of the file, comments included, in their order. */
	private final List<IToken> tokens;

	/** The shallow entities of the file. */
	private final List<ShallowEntity> entities;

	/** Whether only doc comments (e.g. JavaDoc) count as interface comments. */
	private final boolean docCommentsOnly;

	/** Whether a comment inside the entity (after its header) counts as interface comment. */
	protected final boolean commentInsideAllowed;

	/** Constructor. */
	protected CommentCompletenessAnalyzerBase(TokenElementInfo element, boolean docCommentsOnly,
			boolean commentInsideAllowed) {
		this.tokens = element.getTokens();
		List<ShallowEntity> shallowEntities = element.getShallowEntitiesWithoutPreprocessorTokens();
		this.entities = shallowEntities == null ? List.of() : shallowEntities;
		this.docCommentsOnly = docCommentsOnly;
		this.commentInsideAllowed = commentInsideAllowed;
	}

	/**
	 * Returns the analyzer for the given element, whose language must be one of the {@link #SUPPORTED_LANGUAGES}.
	 */
	public static CommentCompletenessAnalyzerBase create(TokenElementInfo element, boolean docCommentsOnly,
			boolean commentInsideAllowed) {
		if (element.getLanguage() == ELanguage.PYTHON) {
			return new PythonCommentCompletenessAnalyzer(element, docCommentsOnly);
		}
		return new LeadingCommentCompletenessAnalyzer(element, docCommentsOnly, commentInsideAllowed);
	}

	/**
	 * Returns the interface comment of each type, method and attribute of the file that has one, by entity (compared
	 * by identity).
	 */
	public Map<ShallowEntity, IToken> getInterfaceComments() {
		Map<ShallowEntity, IToken> result = new IdentityHashMap<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(entities,
				CommentCompletenessAnalyzerBase::isInterfaceEntity)) {
			IToken comment = getInterfaceComment(entity);
			if (comment != null) {
				result.put(entity, comment);
			}
		}
		return result;
	}

	/**
	 * Checks the entities chosen by the selector: each without interface comment yields a finding; each contributes to
	 * the assessments green if it has one, red if not.
	 */
	public CompletenessResult analyze(Predicate<ShallowEntity> selector, LocationBuilderBase locationBuilder) {
		CompletenessResult result = new CompletenessResult();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(entities, selector)) {
			boolean commented = getInterfaceComment(entity) != null;
			ETrafficLightColor color = commented ? ETrafficLightColor.GREEN : ETrafficLightColor.RED;
			result.overall.add(color);
			switch (entity.getType()) {
			case TYPE -> result.types.add(color);
			case METHOD -> result.methods.add(color);
			case ATTRIBUTE -> result.attributes.add(color);
			default -> {
				// Only the overall assessment counts other selected entities.
			}
			}
			if (!commented) {
				ElementLocation location = locationBuilder.forEntityFirstLine(entity)
						.<ElementLocation> map(textRegion -> textRegion).orElseGet(locationBuilder::forElement);
				String name = entity.getName() == null ? "" : " " + entity.getName();
				result.findings.add(new IndexFinding(MISSING_INTERFACE_COMMENT_GROUP, FINDING_CATEGORY,
						"Interface comment missing for " + entity.getSubtype() + name, location));
			}
		}
		return result;
	}

	/** Returns the interface comment of the entity, or null if it has none that counts. */
	private @Nullable IToken getInterfaceComment(ShallowEntity entity) {
		IToken comment = findInterfaceComment(entity);
		if (comment == null || docCommentsOnly && comment.getType() != ETokenType.DOCUMENTATION_COMMENT) {
			return null;
		}
		return comment;
	}

	/** Returns the comment token that documents the entity, or null if there is none. */
	protected abstract @Nullable IToken findInterfaceComment(ShallowEntity entity);

	/**
	 * Returns the comment right before the entity (and its annotations) that stands on a line of its own, or null if
	 * there is none.
	 */
	protected @Nullable IToken getCommentBefore(ShallowEntity entity) {
		ShallowEntity first = entity;
		ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(first);
		while (previous != null && previous.getType() == EShallowEntityType.META
				&& ANNOTATION_SUB_TYPES.contains(previous.getSubtype())) {
			first = previous;
			previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(first);
		}
		int index = skipWhitespaceBackwards(indexOfFirstTokenAtOrAfter(first.getStartOffset()) - 1);
		if (index < 0 || !TokenUtils.isCommentToken(tokens.get(index))) {
			return null;
		}
		IToken comment = tokens.get(index);
		int before = skipWhitespaceBackwards(index - 1);
		// A comment after code on the same line belongs to that code.
		if (before >= 0 && getLastLine(tokens.get(before)) == comment.getLineNumber()) {
			return null;
		}
		return comment;
	}

	/** Returns the first comment after the header of the entity (inside it), or null if there is none. */
	protected @Nullable IToken getCommentAfterHeader(ShallowEntity entity) {
		List<IToken> header = entity.ownStartTokens();
		if (header.isEmpty()) {
			return null;
		}
		int index = skipWhitespaceForwards(indexOfFirstTokenAtOrAfter(header.getLast().getEndOffset() + 1));
		if (index >= tokens.size() || !TokenUtils.isCommentToken(tokens.get(index))
				|| tokens.get(index).getOffset() > entity.getEndOffset()) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns the comment after the end of the entity on its last line (e.g. "int x; // the x"), or null. */
	protected @Nullable IToken getTrailingComment(ShallowEntity entity) {
		int index = skipWhitespaceForwards(indexOfFirstTokenAtOrAfter(entity.getEndOffset() + 1));
		if (index >= tokens.size() || !TokenUtils.isCommentToken(tokens.get(index))
				|| tokens.get(index).getLineNumber() + 1 != entity.getEndLine()) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns whether the entity is a type, method or attribute, which interface comments document. */
	protected static boolean isInterfaceEntity(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.METHOD
				|| entity.getType() == EShallowEntityType.ATTRIBUTE;
	}

	/** Returns the index of the first token at or after the offset (the number of tokens if there is none). */
	private int indexOfFirstTokenAtOrAfter(int offset) {
		int low = 0;
		int high = tokens.size();
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (tokens.get(middle).getOffset() < offset) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/** Returns the index of the last token at or before the index that is no whitespace token, or -1. */
	private int skipWhitespaceBackwards(int index) {
		while (index >= 0 && tokens.get(index).getType().getTokenClass() == ETokenClass.WHITESPACE) {
			index--;
		}
		return index;
	}

	/** Returns the index of the first token at or after the index that is no whitespace token. */
	private int skipWhitespaceForwards(int index) {
		while (index < tokens.size() && tokens.get(index).getType().getTokenClass() == ETokenClass.WHITESPACE) {
			index++;
		}
		return index;
	}

	/** Returns the 0-based line in which the token ends. */
	private static int getLastLine(IToken token) {
		return token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
	}

	/** The findings and assessments of the interface comment completeness of one file. */
	public static class CompletenessResult {

		/** The findings for entities without interface comment. */
		private final List<IndexFinding> findings = new ArrayList<>();

		/** The assessment over all selected entities. */
		private final Assessment overall = new Assessment();

		/** The assessment over the selected types. */
		private final Assessment types = new Assessment();

		/** The assessment over the selected methods. */
		private final Assessment methods = new Assessment();

		/** The assessment over the selected attributes. */
		private final Assessment attributes = new Assessment();

		/** Returns the findings for entities without interface comment. */
		public List<IndexFinding> getFindings() {
			return findings;
		}

		/** Returns the assessment over all selected entities. */
		public Assessment getOverallAssessment() {
			return overall;
		}

		/** Returns the assessment over the selected types. */
		public Assessment getTypesAssessment() {
			return types;
		}

		/** Returns the assessment over the selected methods. */
		public Assessment getMethodsAssessment() {
			return methods;
		}

		/** Returns the assessment over the selected attributes. */
		public Assessment getAttributesAssessment() {
			return attributes;
		}
	}
}

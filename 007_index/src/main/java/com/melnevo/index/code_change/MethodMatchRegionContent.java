/*
 * Collects the tokens of a method's nested entities as matching content, keeping the parsed entity
 * only as a transient field beside an index path through the AST. After deserialization the entity
 * is null until setEntity supplies it again. isTrivial uses that entity to treat methods without
 * coverable statements, or simple getters and setters, as trivial.
 */
package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;

import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** {@link MatchRegionContent} specific for {@link MethodMatchRegion}s. */
public class MethodMatchRegionContent extends MatchRegionContent {

	private static final long serialVersionUID = 7393364955203294456L;

	/** Path through the AST to the method recognized by the shallow parser. */
	private final int[] pathToEntity;

	/** The method entity. It is not serialized; see {@link #pathToEntity}. */
	private transient ShallowEntity entity;

	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity, ELanguage language) {
		super(language);
		CCSMAssert.isNotNull(entity);
		this.entity = entity;
		this.pathToEntity = pathToEntity;

		// Only the children are walked, so the method's own signature and closing tokens are not
		// appended. Start tokens go in on visit, while end tokens are added on endVisit only for
		// entities that have children, which leaves leaf statements with just their start tokens.
		ShallowEntity.traverse(entity.getChildren(), new IShallowEntityVisitor() {

			@Override
			public boolean visit(ShallowEntity childEntity) {
				appendTokens(childEntity.ownStartTokens());
				return true;
			}

			@Override
			public void endVisit(ShallowEntity childEntity) {
				if (!childEntity.getChildren().isEmpty()) {
					appendTokens(childEntity.ownEndTokens());
				}
			}
		});

	}

	/** Returns the entity, or {@code null} if it is not set. */
	public ShallowEntity getEntity() {
		return entity;
	}

	public void setEntity(ShallowEntity entity) {
		this.entity = entity;
	}

	public int[] getPathToEntity() {
		return pathToEntity;
	}

	@Override
	public boolean isTrivial() {
		// With no entity (as after deserialization) or no language, the method is reported as
		// non-trivial.
		if (entity == null || language == null) {
			return false;
		}
		if (!CoverableStatementUtils.containsCoverableStatements(entity)) {
			return true;
		}

		// C# also checks its own getter and setter forms on top of the case-insensitive ones.
		if (language == ELanguage.CS) {
			return EntitySelectionPredicates.simpleSetterCaseInsensitive().test(entity)
					|| EntitySelectionPredicates.simpleGetterCaseInsensitive().test(entity)
					|| EntitySelectionPredicates.simpleCSharpSetter().test(entity)
					|| EntitySelectionPredicates.simpleCSharpGetter().test(entity);
		}
		return EntitySelectionPredicates.simpleSetterCaseInsensitive().test(entity)
				|| EntitySelectionPredicates.simpleGetterCaseInsensitive().test(entity);
	}
}

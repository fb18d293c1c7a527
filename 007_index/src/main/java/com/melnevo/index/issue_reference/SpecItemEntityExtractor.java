package com.melnevo.index.issue_reference;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Can be used to extract the {@link ShallowEntity} to which a link annotation is related to. Link annotation can be
 * placed over different kind of entities in Java. For example, it can be placed over a method, class, an attribute, an
 * enum etc.
 */
public class SpecItemEntityExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the shallow entity in which the token from the link annotation is related to. If the given
	 * {@code fileShallowEntity} are not wrapped in a {@link DocumentRootShallowEntity}, the top level shallow entities
	 * will be added as children to a {@link DocumentRootShallowEntity}. This root entity will be then utilized by the
	 * {@link ShallowEntityTraversalUtils}.
	 *
	 * @param token (Link annotation) token that appears over an entity (such as Java method, or token)
	 * @param fileShallowEntity all shallow entities
	 * @param uniformPath uniform path associated with the file in which the link annotation is present
	 * @return the shallow entity over which the token in the link annotation is placed
	 */
	public static ShallowEntity getSpecItemEntity(IToken token, List<ShallowEntity> fileShallowEntity,
			String uniformPath) {
		// An empty entity list has nothing to wrap or search, so return null right away.
		if (fileShallowEntity.isEmpty()) {
			LOGGER.warn("No shallow entities found in the uniform path: " + uniformPath);
			return null;
		}
		// The traversal utilities need a single root, so top-level entities are wrapped when no
		// root exists yet.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(fileShallowEntity, token.getOriginId());
		// The true argument allows a match in a following line, since an annotation token usually
		// sits above the entity it belongs to.
		ShallowEntity entity = ShallowEntityTraversalUtils.findEntityForLine(token.getLineNumber(), fileShallowEntity, true)
				.orElse(null);
		if (entity == null) {
			LOGGER.warn("Could neither find shallow entity in line " + token.getLineNumber() +
					", nor in the following lines for uniform path: " + uniformPath);
			return null;
		}
		// If the line hits an annotation, move on to the annotated element; the annotation itself
		// is never the target.
		ShallowEntity shallowEntity = skipAnnotations(entity);
		if (shallowEntity == null) {
			LOGGER.warn("Could not find subsequent entity for " + entity.getName() + " in uniform path " + uniformPath
					+ " after skipping annotations.");
			return null;
		}
		// Walks up from the found entity to the nearest method, meta, type or attribute, so a link
		// inside a method body binds to the method.
		Set<EShallowEntityType> typesSet = Set.of(EShallowEntityType.METHOD, EShallowEntityType.META,
				EShallowEntityType.TYPE, EShallowEntityType.ATTRIBUTE);
		ShallowEntity shallowEntityOfType = ShallowEntityTraversalUtils.findEntityOrParentEntity(shallowEntity,
				e -> typesSet.contains(e.getType())).orElse(null);
		// Only logged; null is still returned to the caller.
		if (shallowEntityOfType == null) {
			LOGGER.warn(
					"Could not find a shallow entity in the parent hierarchy of " + shallowEntity.getName() +
							" in " + uniformPath
							+ " that would belong to one of following types: " + typesSet);
		}
		return shallowEntityOfType;
	}

	/**
	 * Follows the chain of subsequent entities while they are annotations, since several
	 * annotations can be stacked. Returns null when the chain ends.
	 */
	private static ShallowEntity skipAnnotations(ShallowEntity shallowEntity) {
		while (shallowEntity != null && shallowEntity.getType() == EShallowEntityType.META
				&& (shallowEntity.getSubtype().equals("annotation") || shallowEntity.getSubtype()
				.equals("attribute annotation"))) {
			shallowEntity = ShallowEntityTraversalUtils.getSubsequentEntity(shallowEntity);
		}
		return shallowEntity;
	}

}

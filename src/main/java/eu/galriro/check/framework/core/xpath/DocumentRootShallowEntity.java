package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The artificial root of a file's shallow entities: its children are the file's top-level
 * entities, so that queries and traversals can start from one entity per file.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** The subtype of root entities. */
	public static final String SUBTYPE = "document root";

	private DocumentRootShallowEntity(String uniformPath, List<ShallowEntity> topLevelEntities) {
		super(EShallowEntityType.MODULE, SUBTYPE, uniformPath,
				topLevelEntities.isEmpty() ? List.of() : topLevelEntities.get(0).getAllTokensOfFile(),
				topLevelEntities.isEmpty() ? 0 : topLevelEntities.get(0).getStartTokenIndex());
		if (!topLevelEntities.isEmpty()) {
			setEndTokenIndex(topLevelEntities.get(topLevelEntities.size() - 1).getEndTokenIndex());
		}
		setCompleted(true);
		for (ShallowEntity entity : topLevelEntities) {
			addChild(entity);
		}
	}

	/**
	 * Gives the given top-level entities of a file a root entity as their parent, unless they have one already or
	 * the list consists of a root. The list itself stays as it is (its callers keep iterating the top-level
	 * entities). Returns the root.
	 */
	public static ShallowEntity wrapWithRootIfNecessary(List<ShallowEntity> entities, String uniformPath) {
		if (entities.size() == 1 && entities.get(0) instanceof DocumentRootShallowEntity root) {
			return root;
		}
		if (!entities.isEmpty() && entities.get(0).getParent() instanceof DocumentRootShallowEntity root) {
			return root;
		}
		return new DocumentRootShallowEntity(uniformPath, new ArrayList<>(entities));
	}
}

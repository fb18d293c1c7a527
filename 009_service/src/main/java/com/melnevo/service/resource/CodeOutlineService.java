/*
 * Builds a nested outline of the named attributes, methods and types in a code file from its
 * shallow-parsed entities. The endpoint looks up the token element at the requested history point
 * and hands its entities to a visitor. The visitor keeps a stack of child lists: entering an
 * outlined entity pushes a fresh list, and leaving it pops that list as the entity's children and
 * appends the new element to the list beneath. Entities that are not outlined push nothing, so
 * their outlined descendants attach to the nearest outlined ancestor or to the top level. The
 * result is the bottom list pushed in the visitor's constructor.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides outline of code */
@Path("api/projects/{project}/code-outline")
public class CodeOutlineService extends ApiBase {

	/**
	 * Entities of other types are not shown but are still traversed, so any outlined entity nested
	 * inside one is lifted to the enclosing level.
	 */
	private static final EnumSet<EShallowEntityType> RENDERED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.ATTRIBUTE,
			EShallowEntityType.METHOD, EShallowEntityType.TYPE);

	/** Outline of a code element. */
	static class OutlineElement {

		/** Children of this element. This provides us with the element hierarchy. */
		@JsonProperty("children")
		private final List<OutlineElement> children;

		/** Line number. 1-based. */
		@JsonProperty("lineNumber")
		private final int lineNumber;

		/** Name. */
		@JsonProperty("name")
		private final String name;

		/** Type. */
		@JsonProperty("type")
		private final String type;

		/**
		 * 
		 * Constructor
		 * 
		 * @param lineNumber
		 *            Line number. 1-based.
		 * @param name
		 *            Name
		 * @param type
		 *            Type
		 * @param children
		 *            Children
		 */
		public OutlineElement(int lineNumber, String name, String type, List<OutlineElement> children) {
			// The children list is stored as given; the visitor passes the list it has just popped
			// off its stack.
			this.lineNumber = lineNumber;
			this.name = name;
			this.type = type;
			this.children = children;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return outlineElementToString(this, 0);
		}

		/** Turned outline element and everything below it into a string. */
		private static String outlineElementToString(OutlineElement element, int indentation) {
			StringBuilder builder = new StringBuilder();
			// Each nesting level adds two spaces, because the recursive call below passes
			// indentation + 2.
			builder.append(StringUtils.fillString(indentation, ' ')).append(element.type).append(" ")
					.append(element.name)
					.append(" on line ").append(element.lineNumber).append("\n");

			for (OutlineElement child : element.children) {
				builder.append(outlineElementToString(child, indentation + 2));
			}

			return builder.toString();
		}

	}

	/**
	 * Creates an outlines of elements in the given uniformPath
	 */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get code outline", description = "Returns a code outline for a file, which summarizes the abstract"
			+ " syntax tree of the code", tags = { "Source Code", "Project" }, responses = @ApiResponse(responseCode = "404", description = "If no corresponding file exists"))
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public List<OutlineElement> getCodeOutline(@PathParam("uniformPath") UniformPath uniformPath, @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {

		// An architecture path is mapped to its code path before the lookup; code paths are used
		// unchanged.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		HistoryAccessOption options = determineHistoryOption(commitDescriptor);

		// The content index is opened by its name through a deprecated overload, at the history
		// point chosen by the optional commit descriptor.
		@SuppressWarnings("deprecation")
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", options);
		TokenElementInfo tokenElement = tokenElementIndex.getTokenElementByPath(uniformPath);

		// A file that is unknown at that history point answers with 404 rather than an empty
		// outline.
		if (tokenElement == null) {
			throw new NotFoundException("File " + uniformPath + " does not exist");
		}
		List<ShallowEntity> shallowEntities = tokenElement.getShallowEntitiesWithoutPreprocessorTokens();
		return createOutline(shallowEntities);
	}

	private static List<OutlineElement> createOutline(List<ShallowEntity> shallowEntities) {
		// A null or empty entity list returns an empty list without building a visitor.
		if (CollectionUtils.isNullOrEmpty(shallowEntities)) {
			return Collections.emptyList();
		}
		OutlineElementCreator outlineElementCreator = new OutlineElementCreator();
		// The stack logic relies on visit and endVisit being called in matching, nested pairs for
		// each entity.
		ShallowEntity.traverse(shallowEntities, outlineElementCreator);
		return outlineElementCreator.getElements();
	}

	/**
	 * Visitor used to create outline for a code file.
	 */
	static class OutlineElementCreator implements IShallowEntityVisitor {

		/**
		 * Stack of all methods and types that we have found.
		 */
		private final Stack<List<OutlineElement>> children = new Stack<>();

		/**
		 * Creates a new {@link OutlineElementCreator}
		 */
		public OutlineElementCreator() {
			// This bottom list collects the top-level elements. It is never popped, because every
			// pop in endVisit pairs with an earlier push in visit.
			children.push(new ArrayList<>());
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ShallowEntity entity) {
			// Returning true still descends into the children, so outlined entities nested under a
			// skipped one are not lost.
			if (!shouldCreateOutlineElement(entity)) {
				/*
				 * we neither create elements for that entity nor the children. So continue in all cases.
				 */
				return true;
			}
			// This fresh list collects the outline elements of the entity's descendants until
			// endVisit pops it.
			List<OutlineElement> list = new ArrayList<>();
			children.push(list);

			return true;
		}

		/** {@inheritDoc} */
		@Override
		public void endVisit(ShallowEntity entity) {
			// This is the same test used in visit, so a pop happens only for an entity that pushed
			// a list.
			if (!shouldCreateOutlineElement(entity)) {
				return;
			}

			// Example: for type Foo holding method bar, visit Foo pushes L1 and visit bar pushes
			// L2. endVisit bar pops L2 and adds bar to L1. endVisit Foo pops L1 and adds Foo, with
			// bar as its child, to the bottom list.
			OutlineElement outlineElement = new OutlineElement(entity.getStartLine(), entity.getName(),
					entity.getType().name(),
					children.pop());
			children.peek().add(outlineElement);
		}

		/** Whether to create an outline element for the given shallow entity. */
		private static boolean shouldCreateOutlineElement(ShallowEntity entity) {
			// Entities without a name are skipped even if their type is outlined, and their
			// outlined children attach to the enclosing level.
			if (StringUtils.isEmpty(entity.getName())) {
				/*
				 * if we cannot render a useful name we don't create elements
				 */
				return false;
			}
			return RENDERED_ENTITY_TYPES.contains(entity.getType());
		}

		/**
		 * Returns all elements that we have found.
		 */
		public List<OutlineElement> getElements() {
			// After a complete traversal only the constructor's list is left, so peek returns the
			// top-level elements.
			CCSMAssert.isFalse(children.isEmpty(),
					"Algorithmic error: stack must never be empty at this point. The list we pushed in the constructor should never have been popped off.");
			return children.peek();
		}
	}
}

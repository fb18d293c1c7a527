/*
 * Writes an ArchitectureDefinition as XML to the given stream. writeArchitecture runs a fixed
 * sequence: the XML header, a comment with export details, then the root element. The root holds
 * its attributes, the constraints, the components (nested recursively) and the policies, and the
 * sequence ends with close(). The architecture and project id are fixed in the constructor and
 * only read by the write steps. Every element is opened and closed in matching pairs, so each
 * helper has to run while its parent element is the open one.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.format.EArchitectureIOAttribute;
import com.melnevo.index.architecture.format.EArchitectureIOElement;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.awt.Dimension;
import java.awt.Point;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.xml.LowercaseResolver;
import org.solmerio.lib.commons.xml.XMLWriter;

/**
 * This class writes an architecture as XML.
 */
public class ArchitectureXMLWriter extends
		XMLWriter<EArchitectureIOElement, EArchitectureIOAttribute> {

	/** Architecture that should be written */
	protected final ArchitectureDefinition architecture;

	/** Project ID */
	protected final PublicProjectId projectId;

	/** Constructor */
	public ArchitectureXMLWriter(OutputStream outputStream,
			ArchitectureDefinition architecture, PublicProjectId projectId) {
		super(outputStream, new LowercaseResolver(EArchitectureIOAttribute.class));
		this.architecture = architecture;
		this.projectId = projectId;
	}

	/** Writes the complete architecture as XML */
	public void writeArchitecture() {
		writeHeader();
		// The export comment is written before the root element is opened, so it sits outside the
		// root in the output.
		writeExportInformation();
		openElement(EArchitectureIOElement.SOLMERIO_ARCHITECTURE);
		// Attributes go on the element that is currently open, so they must be added right after
		// the root opens and before any child element is written.
		writeArchitectureAttributes();
		writeConstraints();
		writeComponents();
		writePolicies();
		closeElement(EArchitectureIOElement.SOLMERIO_ARCHITECTURE);
		close();
	}

	/** Writes the header of the XML. */
	private void writeHeader() {
		addHeader("1.0", StandardCharsets.UTF_8);
	}

	/** Writes the top-level components, sorted by name. */
	private void writeComponents() {
		if (this.architecture.hasSubComponents()) {
			// Sorting a copy leaves the architecture's own collection in its original order.
			List<ComponentNode> children = new ArrayList<>(
					this.architecture.getSubComponents());
			Collections.sort(children, new Comparator<ComponentNode>() {
				@Override
				public int compare(ComponentNode c1, ComponentNode c2) {
					// String.compareTo sorts by case-sensitive code-unit order, so for example
					// "Zeta" comes before "alpha". Only the top-level components are sorted this
					// way.
					return c1.getName().compareTo(c2.getName());
				}
			});

			for (ComponentNode topLevelComponent : children) {
				writeComponent(topLevelComponent);
			}
		}

	}

	/** Writes a component and, recursively, its sub components. */
	private void writeComponent(ComponentNode component) {
		openElement(EArchitectureIOElement.COMPONENT);

		// Attributes come first because the code mappings, comment and spec item mapping that
		// follow open child elements.
		writeComponentAttributes(component);
		writeCodeMappings(component);
		writeComment(component);
		writeSpecItemMapping(component);

		if (component.hasSubComponents()) {
			// Sub components are written in the order getSubComponents returns them, without
			// sorting, and each one recurses to any depth.
			for (ComponentNode childComponent : component.getSubComponents()) {
				writeComponent(childComponent);
			}
		}
		closeElement(EArchitectureIOElement.COMPONENT);
	}

	/** Writes Architecture attributes. */
	private void writeArchitectureAttributes() {
		addAttribute(EArchitectureIOAttribute.XMLNS,
				"http://solmerio.cs.tum.edu/ns/architecture");
		// The policy attribute is always "deny", whatever the architecture holds.
		addAttribute(EArchitectureIOAttribute.POLICY, "deny");
		addAttribute(EArchitectureIOAttribute.FILE_BASED, architecture.isFileBased());
		addAttribute(EArchitectureIOAttribute.LEGACY_CODE_MAPPING, architecture.isLegacyCodeMapping());
		addAttribute(EArchitectureIOAttribute.STRUCTURE_ONLY, architecture.isStructureOnly());
		addAttribute(EArchitectureIOAttribute.FINDING_CREATION, this.architecture.getFindingCreation());
		addAttribute(EArchitectureIOAttribute.SCOPE_INCLUDE, this.architecture.getScopeIncludePattern());
		addAttribute(EArchitectureIOAttribute.SCOPE_EXCLUDE, this.architecture.getScopeExcludePattern());
		
		// The creation date is written only when a creator is set, so a date without a creator is
		// never emitted. The modification pair below follows the same rule.
		if (architecture.getCreationAndModificationInfo().getCreatedBy() != null) {
			addAttribute(EArchitectureIOAttribute.CREATED_BY, architecture
					.getCreationAndModificationInfo().getCreatedBy());
			addAttribute(EArchitectureIOAttribute.CREATION_DATE, architecture
					.getCreationAndModificationInfo().getCreationDate());
		}
		if (architecture.getCreationAndModificationInfo().getLastModifiedBy() != null) {
			addAttribute(EArchitectureIOAttribute.LAST_MODIFIED_BY, architecture
					.getCreationAndModificationInfo().getLastModifiedBy());
			addAttribute(EArchitectureIOAttribute.MODIFICATION_DATE, architecture
					.getCreationAndModificationInfo().getModificationDate());
		}
	}

	/** Writes attributes of a component. */
	private void writeComponentAttributes(ComponentNode component) {
		addAttribute(EArchitectureIOAttribute.NAME, component.getName());

		Dimension dimension = component.getDimension();
		// The size is written as "width,height", so a 120 by 80 dimension gives "120,80". The
		// position below uses the same "x,y" form.
		addAttribute(EArchitectureIOAttribute.DIM, dimension.width + ","
				+ dimension.height);

		Point position = component.getPosition();
		addAttribute(EArchitectureIOAttribute.POS, position.x + ","
				+ position.y);

		// A component with stereotype NONE gets no stereotype attribute. Any other stereotype is
		// written as its toString in lower case.
		if (component.getStereotype() != EStereotype.NONE) {
			addAttribute(EArchitectureIOAttribute.STEREOTYPE,
					component.getStereotype().toString().toLowerCase());
		}
	}

	/**
	 * Write implicit and explicit policies of architecture. <br/>
	 * policies in architecture are sorted to get deterministic XML files
	 */
	private void writePolicies() {
		for (DependencyPolicy policy : this.architecture.getSortedPolicies()) {
			writePolicy(policy);
		}
	}

	/**
	 * Writes a {@link DependencyPolicy}
	 *
	 * @param policy policy to write
	 */
	private void writePolicy(DependencyPolicy policy) {
		// The element name comes from the policy's type, and the attributes must be added before
		// writeDependencies opens the child dependency elements.
		openElement(getPolicyType(policy));
		writePolicyAttributes(policy);

		writeDependencies(policy);
		// getPolicyType is called again for the same policy, so the closing tag matches the
		// opening one.
		closeElement(getPolicyType(policy));
	}

	/** Returns the element for the policy type (for example: allow or deny). */
	private static EArchitectureIOElement getPolicyType(Dependency policy) {
		// The "_EXPLICIT" or "_IMPLICIT" suffix is removed so that both variants map to one
		// element; for example "DENY_IMPLICIT" becomes "DENY". valueOf throws
		// IllegalArgumentException if no element constant has the resulting name.
		String type = policy.getType().toString().replaceAll("_EXPLICIT|_IMPLICIT", "");
		return EArchitectureIOElement.valueOf(type);
	}

	/** Writes code mappings of an component. */
	private void writeCodeMappings(ComponentNode component) {
		for (CodeMapping mapping : component.getCodeMappings()) {
			openElement(EArchitectureIOElement.CODE_MAPPING);
			addAttribute(EArchitectureIOAttribute.TYPE, mapping.getType());
			addAttribute(EArchitectureIOAttribute.REGEX, mapping.getPattern());
			closeElement(EArchitectureIOElement.CODE_MAPPING);
		}
	}

	/** Writes a comment of a component. */
	private void writeComment(ComponentNode component) {
		// An empty description writes no comment element at all.
		if (!component.getDescription().equals("")) {
			openElement(EArchitectureIOElement.COMMENT);
			addText(component.getDescription());
			closeElement(EArchitectureIOElement.COMMENT);
		}
	}
	
	/** Writes the spec. item mapping of a component. */
	private void writeSpecItemMapping(ComponentNode component) {
		// A null mapping is skipped, but an empty string still produces an element with empty
		// text.
		if(component.getSpecItemMapping() != null) {
			openElement(EArchitectureIOElement.SPEC_ITEM_MAPPING);
			addText(component.getSpecItemMapping());
			closeElement(EArchitectureIOElement.SPEC_ITEM_MAPPING);
		}
	}

	/**
	 * Writes attributes of an DependencyPolicy.
	 *
	 * @param policy {@link DependencyPolicy} to write attributes for
	 */
	private void writePolicyAttributes(DependencyPolicy policy)
			throws AssertionError {
		addAttribute(EArchitectureIOAttribute.SOURCE, policy.getSource()
						.getName());
		addAttribute(EArchitectureIOAttribute.TARGET, policy.getTarget()
				.getName());

		// The points are flattened into a single comma-separated list. For example, (10,20) and
		// (30,40) first build "10,20,30,40," and then the trailing comma is removed.
		StringBuilder points = new StringBuilder();
		for (Point point : policy.getPoints()) {
			String pointString = point.x + "," + point.y;
			points.append(pointString).append(",");
		}
		// With no points the builder stays empty and no points attribute is written. Any single
		// point already yields at least four characters, such as "0,0,".
		if (points.length() > 1) {
			points.deleteCharAt(points.length() - 1);
			addAttribute(EArchitectureIOAttribute.POINTS, points.toString());
		}
	}

	/** Writes the tolerated dependencies of a policy. */
	private void writeDependencies(DependencyPolicy policy) {
		Set<TypeDependency> toleratedDependencies = policy.getToleratedDependencies();
		// Each tolerated type dependency becomes its own self-closing element holding its source
		// and target.
		if (!toleratedDependencies.isEmpty()) {
			for (TypeDependency typeDependency : toleratedDependencies) {
				writeDependency(typeDependency.getSource(),
						typeDependency.getTarget());
			}
		}
	}

	/**
	 * Writes a dependency from a source type to a target type.
	 */
	private void writeDependency(String source, String target) {
		addClosedElement(EArchitectureIOElement.DEPENDENCY,
				EArchitectureIOAttribute.SOURCE, source,
				EArchitectureIOAttribute.TARGET, target);
	}

	/** Creates and writes export information. */
	private void writeExportInformation() {
		String name = "Architecture: " + architecture.getName();
		String project = "Project: " + projectId;
		// The timestamp makes two exports of an unchanged architecture differ in this comment.
		String exportedAt = "Exported at: " + DateTimeUtils.now();
		// The leading and trailing newlines put each entry on its own line inside the comment.
		String exportInformation = "\n" + name + "\n" + project + "\n" + exportedAt + "\n";
		addComment(exportInformation);
	}

	/** Writes the constraints. */
	private void writeConstraints() {
		for (Constraint constraint : architecture.getConstraints()) {
			openElement(EArchitectureIOElement.CONSTRAINT);
			// Constraints carry source and target patterns, not component names, and are written
			// in the order getConstraints returns them.
			addAttribute(EArchitectureIOAttribute.SOURCE, constraint.getSourcePattern());
			addAttribute(EArchitectureIOAttribute.TARGET, constraint.getTargetPattern());
			closeElement(EArchitectureIOElement.CONSTRAINT);
		}
	}

}

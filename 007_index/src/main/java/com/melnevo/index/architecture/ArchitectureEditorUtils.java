/*
 * Converts architecture data between the GUI's JSON form, the in-memory ArchitectureDefinition
 * tree and XML. The JSON path deserializes an ArchitectureInfo and builds a definition with its
 * constraints. It then recursively turns each editor component into a ComponentNode and only after
 * that resolves each policy's endpoints by component name. The XML path lets ArchitectureXMLWriter
 * write a definition into an in-memory byte stream and decodes the result as UTF-8.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Helper to construct an architecture to be saved. */
public class ArchitectureEditorUtils {

	/** Converts an architecture definition to an XML string representation. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, PublicProjectId projectId) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, projectId);

		writer.writeArchitecture();
		// The writer is closed before the stream is read, so the string is taken only after
		// writing has finished.
		writer.close();

		return stream.toString(StandardCharsets.UTF_8);
	}

	/** Converts architecture data sent by the GUI to an architecture definition. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson)
			throws SolmeRioException {
		ArchitectureInfo architectureData =
				JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson, ArchitectureInfo.class);
		return writeArchitectureDefinition(architectureData);
	}

	/** Reconstructs an architecture from the data received via a JSON from the GUI. */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data)
			throws SolmeRioException {
		// The four creator and modifier fields of the input are bundled into one
		// ArchitectureCreationModificationInfo for the definition.
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern(),
				new ArchitectureCreationModificationInfo(data.getCreatedBy(), data.getCreationDate(),
						data.getLastModifiedBy(), data.getModificationDate()),
				data.isLegacyCodeMapping(),
				data.isStructureOnly());

		architecture.addConstraints(data.getConstraints());

		// All components, with their subtrees, are added before the policy loop, so every name a
		// policy refers to is already in the tree when getComponentByName looks it up.
		for (ArchitectureEditorComponentInfo componentData : data.getComponents()) {
			architecture.addSubComponent(createComponent(componentData));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());

			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(),
					policyData.getPoints());

			// Each tolerated pair from the GUI is copied into a TypeDependency and attached before
			// the policy is registered.
			for (TypeDependencyInfo toleratedDependency : policyData.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}
			// Registration happens last, after the endpoints, type, points and tolerated
			// dependencies have all been set on the policy.
			policy.registerWithComponents();
		}

		return architecture;
	}

	/** Creates component from JSON data. */
	public static ComponentNode createComponent(ArchitectureEditorComponentInfo data) {
		ComponentNode component =
				new ComponentNode(data.getName(), data.getPosition(), data.getDimension(), data.getStereotype());

		component.setDescription(data.getComment());
		component.setSpecItemMapping(data.getSpecItemMapping());

		for (String[] mappingData : data.getCodeMappings()) {
			// Element 0 is the mapping type name and element 1 is the pattern or excluded
			// component name. The name is upper-cased before valueOf, so "include" and "Include"
			// both resolve to INCLUDE. A name that matches no constant makes valueOf throw
			// IllegalArgumentException.
			ECodeMappingType codeMappingType = ECodeMappingType.valueOf(mappingData[0].toUpperCase());
			switch (codeMappingType) {
				case INCLUDE:
					component.addIncludePattern(mappingData[1]);
					break;
				case EXCLUDE:
					component.addExcludePattern(mappingData[1]);
					break;
				case EXCLUDE_COMPONENT:
					component.addExcludedComponent(mappingData[1]);
					break;
				// Reached for any enum constant other than the three handled above.
				default:
					throw new IllegalStateException("Unknown code mapping type: " + codeMappingType);
			}

		}

		// Recursion builds the tree depth-first: each child is fully built, with its own children,
		// before it is attached to this component.
		for (ArchitectureEditorComponentInfo subComponent : data.getSubComponents()) {
			component.addSubComponent(createComponent(subComponent));
		}

		return component;
	}
}

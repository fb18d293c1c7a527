/*
 * Turns uploaded architecture content into Melnevo architecture XML. Content already in Melnevo
 * format is returned as is. A file list becomes trimmed, sorted paths, each added as a literal
 * include pattern. With a configured template, the template is read from the project's content
 * index, and its component tree is copied into a new architecture without stereotypes. Each path
 * then goes into the copy of the template component it maps to. Without a template, all paths go
 * into one component named "all". The result is serialized with the service's primary public id.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Converts architecture definitions from file lists to full architectures.
 */
public class ArchitectureConverter {

	private final IMelnevoServiceInfo serviceInfo;

	/**
	 * Its element name becomes the name of the generated architecture.
	 */
	private final String architecturePath;

	/**
	 * Null or empty means no template, and the single "all" component is used.
	 */
	private final String templatePath;

	/**
	 * Used when opening the content index that holds the template file.
	 */
	private final HistoryAccessOption historyAccessOption;

	/**
	 * Passed on to the TypeToComponentMapper that assigns paths to template components.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Create a new converter. A non-empty {@link #templatePath} must give the
	 * path of an existing Melnevo architecture file within the repository.
	 */
	public ArchitectureConverter(IMelnevoServiceInfo serviceInfo, String templatePath, String architecturePath,
			HistoryAccessOption historyAccessOption, IParallelTaskExecutor parallelTaskExecutor) {
		// Only stores the arguments; the template is read on each file-list conversion, so a bad
		// template path fails in convertArchitecture, not here.
		this.serviceInfo = serviceInfo;
		this.architecturePath = architecturePath;
		this.templatePath = templatePath;
		this.historyAccessOption = historyAccessOption;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * Converts the given content from the given format to Melnevo
	 * architecture format using the template configured in the constructor.
	 */
	public String convertArchitecture(String content, EArchitectureFormat format)
			throws StorageException, BadRequestException {
		// A null format is treated as an already finished Melnevo architecture, so the content
		// is returned unchanged.
		if (format == null) {
			format = EArchitectureFormat.MELNEVO_ARCHITECTURE;
		}
		String s;
		switch (format) {
		case MELNEVO_ARCHITECTURE:
			s = content;
			break;
		case FILE_LIST:
			s = createFileListArchitecture(content);
			break;
		default:
			// Reached only by an enum constant that has no case above.
			throw new AssertionError("Unknown format: " + format);
		}
		return s;
	}

	private String createFileListArchitecture(String content) throws StorageException, BadRequestException {
		// Loaded first, so a missing or invalid template fails the request with
		// BadRequestException before anything is built.
		Optional<ArchitectureDefinition> templateArchitecture = obtainTemplateArchitecture();

		String architectureName = UniformPathUtils.getElementName(architecturePath);
		// Creation info records the current user's full name and the current time in milliseconds.
		ArchitectureCreationModificationInfo creationAndModificationInfo = new ArchitectureCreationModificationInfo(
				serviceInfo.getUser().getFullName(), System.currentTimeMillis());
		ArchitectureDefinition architecture;
		try {
			// The include pattern ".*" and the empty exclude pattern are constants, so the
			// SolmeRioException from pattern parsing cannot occur here.
			architecture = new ArchitectureDefinition(architectureName, true, EFindingCreationType.NONE, ".*", "",
					creationAndModificationInfo);
		} catch (SolmeRioException e) {
			throw new AssertionError("Should not happen, as patterns are fixed!", e);
		}

		// Lines rejected by StringUtils.isEmpty are dropped, the rest are trimmed and sorted;
		// "b.java\n\n a.java " gives [a.java, b.java]. Duplicate lines stay in the list, but the
		// mapper below gets them as a set.
		List<String> paths = CollectionUtils
				.sort(CollectionUtils.filterAndMap(StringUtils.splitLinesAsList(content), line -> !StringUtils.isEmpty(line), String::trim));
		if (templateArchitecture.isPresent()) {
			TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(templateArchitecture.get(),
					parallelTaskExecutor);
			// Must run before insertPathsIntoComponents, which reads the mapping through
			// getMappedComponentForType.
			typeToComponentMapper.map(new HashSet<>(paths));

			// Filled by duplicateComponentHierarchyFromTemplate and read by
			// insertPathsIntoComponents to find the copy of a mapped template component.
			Map<ComponentNode, ComponentNode> templateToTargetComponent = new HashMap<>();
			duplicateComponentHierarchyFromTemplate(architecture, templateArchitecture.get(), templateToTargetComponent);

			insertPathsIntoComponents(paths, templateToTargetComponent, typeToComponentMapper);
		} else {
			// Fallback used when no template is configured, with a fixed position and size.
			ComponentNode component = new ComponentNode("all", new Point(100, 100), new Dimension(400, 200),
					EStereotype.NONE);
			architecture.addSubComponent(component);
			// Quoting makes the path match literally, so the "." in "a.java" is not a regex
			// wildcard.
			paths.forEach(path -> component.addIncludePattern(Pattern.quote(path)));
		}

		return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
	}

	/**
	 * Inserts the given paths into the target components that correspond to the
	 * template components they are mapped to.
	 */
	private static void insertPathsIntoComponents(List<String> paths,
			Map<ComponentNode, ComponentNode> templateToTargetComponent, TypeToComponentMapper typeToComponentMapper) {
		for (String path : paths) {
			// Each path's template component is translated to its copy in the new architecture.
			ComponentNode mappedComponent = typeToComponentMapper.getMappedComponentForType(path);
			ComponentNode targetComponent = templateToTargetComponent.get(mappedComponent);
			// Requires every path to be mapped to a template sub-component at some depth, since
			// only sub-components are put into the map, not the template root.
			CCSMAssert.isNotNull(targetComponent);
			targetComponent.addIncludePattern(Pattern.quote(path));
		}
	}

	/**
	 * Recursively duplicates the sub-components of the template node below the
	 * target node.
	 */
	private void duplicateComponentHierarchyFromTemplate(ComponentNode targetNode, ComponentNode templateNode,
			Map<ComponentNode, ComponentNode> templateToTargetComponent) {
		// Walks depth first; the copy keeps name, position and dimension but gets
		// EStereotype.NONE, and each template node is recorded with its single copy.
		for (ComponentNode templateComponent : templateNode.getSubComponents()) {
			ComponentNode targetComponent = new ComponentNode(templateComponent.getName(),
					templateComponent.getPosition(),
					templateComponent.getDimension(), EStereotype.NONE);
			targetNode.addSubComponent(targetComponent);
			templateToTargetComponent.put(templateComponent, targetComponent);
			if (templateComponent.hasSubComponents()) {
				duplicateComponentHierarchyFromTemplate(targetComponent, templateComponent, templateToTargetComponent);
			}
		}
	}

	private Optional<ArchitectureDefinition> obtainTemplateArchitecture() throws StorageException, BadRequestException {
		// No template configured, so the caller falls back to a single component.
		if (StringUtils.isEmpty(templatePath)) {
			return Optional.empty();
		}
		// The template is looked up in the project's "content" index using the configured history
		// access option.
		TokenElementIndex contentIndex = (TokenElementIndex) serviceInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		TokenElementInfo element = contentIndex.getTokenElement(templatePath);
		if (element == null) {
			// An unknown template path is a client error, reported as HTTP 400.
			throw new BadRequestException("Could not find template architecture with path " + templatePath);
		}

		try {
			// Parse errors are turned into BadRequestException, with the parser's message
			// included.
			return Optional.of(ArchitectureDefinitionReader.read(element.getUniformPath(), element.getText()));
		} catch (SolmeRioException e) {
			throw new BadRequestException(
					"File stored at template architecture path " + templatePath + " is not a valid architecture file: "
							+ e.getMessage(),
					e);
		}
	}

	/** The format of the uploaded architecture file. */
	@ExportToTypeScript
	public enum EArchitectureFormat {
		/** Architecture definition as saved by Melnevo. */
		MELNEVO_ARCHITECTURE,
		/**
		 * A newline separated list of uniform paths, each matched literally.
		 */
		FILE_LIST,
	}
}

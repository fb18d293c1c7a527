package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * No declaration in namespace
 * <p>
 * Produces a finding if any declaration is found in a given namespace.
 */
@Check(id = "cqse-no-declaration-in-namespace", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoDeclarationInNamespaceCheck extends CheckImplementationBase {

	// Names are joined into an alternation regex in initialize, so entries are treated as regex
	// fragments, not literal text.
	@CheckOption(name = "Prohibited namespaces", description = "Namespaces which should not be used in any sort of declaration.")
	private Set<String> prohibitedNamespaces = CollectionUtils.asHashSet("std");

	// Built in initialize and must exist before execute runs.
	private Pattern prohibitedNamespacesPattern;

	@CheckOption(name = "Allowed class template specializations", description = "Class template specializations that are allowed to be declared in namespaces given by the `Prohibited namespaces` option.")
	private Set<String> allowedSpecializations = CollectionUtils.asHashSet("std::hash",
			"std::complex", "std::numeric_limits", "std::common_type",
			"std::basic_common_reference", "std::atomic", "std::shared_ptr", "std::weak_ptr",
			"std::istreambuf_iterator");

	// Maps a namespace to its allowed template names, e.g. "std::hash" gives "std" mapped to
	// {"hash"}.
	private Map<String, Set<String>> allowedSpecializationsByNamespace = new HashMap<>();

	/** The logger of the class */
	private static final Logger LOGGER = LogManager.getLogger();

	// Rebuilds both helper structures from the current option values, so it must run after options
	// are set and before execute.
	@Override
	public void initialize() throws CheckException {
		// Build helper map for allowed specializations
		allowedSpecializationsByNamespace = new HashMap<>();
		Set<String> skippedSpecializations = new HashSet<>();

		for (String allowedSpecialization : allowedSpecializations) {
			// The last "::" separates the namespace, so "a::b::c" gives namespace "a::b" and name
			// "c".
			int indexOfLastDoubleColon = allowedSpecialization.lastIndexOf("::");

			// Entries without "::" have no namespace key and are collected for a warning instead.
			if (indexOfLastDoubleColon == -1) {
				// specialization in global namespace, not supported
				skippedSpecializations.add(allowedSpecialization);
				continue;
			}

			String namespace = allowedSpecialization.substring(0, indexOfLastDoubleColon);
			String classTemplateSpecialization = allowedSpecialization
					.substring(indexOfLastDoubleColon + 2);

			Set<String> allowedSpecializations = allowedSpecializationsByNamespace
					.computeIfAbsent(namespace, v -> new HashSet<>());
			allowedSpecializations.add(classTemplateSpecialization);
			// computeIfAbsent has already stored the set, so this put only re-inserts the same
			// instance.
			allowedSpecializationsByNamespace.put(namespace, allowedSpecializations);
		}

		// Compile pattern for prohibited namespaces
		prohibitedNamespacesPattern = Pattern
				.compile("(" + String.join("|", prohibitedNamespaces) + ")");

		if (!skippedSpecializations.isEmpty()) {
			LOGGER.warn("Skipped the following template specializations: "
					+ skippedSpecializations.toString());
		}

		// The base class initialization runs only after the map and pattern are ready.
		super.initialize();

	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> modules = ShallowEntityTraversalUtils.listEntitiesOfType( context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.MODULE);

		for (ShallowEntity module : modules) {
			// matches() requires the whole namespace name to match, so "std" does not flag
			// "stdext". Unnamed namespaces have a null name and are skipped.
			if ("namespace".equals(module.getSubtype()) && module.getName() != null
					&& prohibitedNamespacesPattern.matcher(module.getName()).matches()) {
				processEntity(module);
			}
		}

	}

	/**
	 * Processes the namespace entity and adds a finding if anything other than allowed template
	 * specializations is declared inside.
	 * 
	 * @param namespace
	 *            the current namespace entity
	 */
	private void processEntity(ShallowEntity namespace) {
		// A single finding covers the whole namespace entity when any child is not allowed.
		if (isAllowedTemplateSpecialization(namespace)) {
			return;
		}

		buildFinding("Do not declare anything in `" + namespace.getName() + "`",
				buildLocation().forEntity(namespace)).createAndStore();
	}

	/**
	 * Tests if the namespace entity contains only allowed template specializations.
	 * 
	 * @param namespaceEntity
	 *            the current namespace entity
	 * 
	 * @return {@code true} if the entity contains only allowed template specializations, otherwise
	 *         {@code false}
	 */
	private boolean isAllowedTemplateSpecialization(ShallowEntity namespaceEntity) {
		// Children are expected as pairs: a template meta entity followed by the specialised type.
		List<ShallowEntity> children = new ArrayList<>(namespaceEntity.getChildren());

		// An odd count cannot consist only of template-and-type pairs. An empty namespace passes
		// and is not reported.
		if (children.size() % 2 != 0) {
			return false;
		}

		// Namespaces without configured specializations get an empty set, so any pair in them
		// fails.
		Set<String> allowedSpecializations = allowedSpecializationsByNamespace
				.getOrDefault(namespaceEntity.getName(), CollectionUtils.emptySet());

		for (int i = 0; i < children.size(); i += 2) {
			ShallowEntity currentChild = children.get(i);
			ShallowEntity nextChild = children.get(i + 1);
			// The TYPE name must equal the unqualified entry, e.g. "hash" for "std::hash".
			if (!hasTypeAndSubType(currentChild, EShallowEntityType.META, "template")
					|| nextChild.getType() != EShallowEntityType.TYPE
					|| !allowedSpecializations.contains(nextChild.getName())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Tests if a given {@link ShallowEntity} has the given {@link EShallowEntityType} and
	 * subType string.
	 * 
	 * @param entity
	 *            the entity to check the types for.
	 * @param type
	 *            the checked type
	 * @param subtype
	 *            the checked sub type
	 * @return {@code true} if the tested entity has the given type and sub type, otherwise
	 *         {@code false}
	 */
	private static boolean hasTypeAndSubType(ShallowEntity entity, EShallowEntityType type,
			String subtype) {
		// Assumes the subtype is non-null for entities of the given type.
		return entity.getType() == type && entity.getSubtype().equals(subtype);
	}
}

package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The {@link CppSuperclassHierarchyExtractorPhase} extension of {@link IGlobalExtractionPhase} interface for C++.
 */
public class CppSuperclassHierarchyExtractorPhase implements IGlobalExtractionPhase<
		CppSuperclassHierarchyExtractorPhase.SuperclassHierarchyValue, CppSuperclassHierarchyExtractorPhase.SuperClassAndVirtualDestructorInfo> {

	private static final String SCOPE = "::";

	/**
	 * Simple class that holds a class name together with information on its superclasses and its virtual destructor.
	 * Superclasses are stored with their namespaces trimmed; the scanned class itself is stored with its namespace.
	 */
	@IndexValueClass
	public static class SuperclassHierarchyValue implements IExtractedValue<SuperClassAndVirtualDestructorInfo> {
		/**
		 * The name of the class this value describes.
		 */
		private final String className;

		/** The uniform path of the scanned file. */
		private final String uniformPath;

		/**
		 * The superclass and virtual destructor information of the class.
		 */
		private final SuperClassAndVirtualDestructorInfo superClassAndVirtualDestructorInfo;

		/**
		 * Private Constructor.
		 *
		 * @param uniformPath
		 *            The scanned file
		 * @param className
		 *            the class for which the information will be saved
		 * @param superClassAndVirtualDestructorInfo
		 *            The superclass and virtual destructor information of the class
		 */
		private SuperclassHierarchyValue(String uniformPath, String className,
				SuperClassAndVirtualDestructorInfo superClassAndVirtualDestructorInfo) {
			this.className = className;
			this.uniformPath = uniformPath;
			this.superClassAndVirtualDestructorInfo = superClassAndVirtualDestructorInfo;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return className;
		}

		@Override
		public SuperClassAndVirtualDestructorInfo getAdditionalInformation() {
			return superClassAndVirtualDestructorInfo;
		}
	}

	/**
	 * Class that saves the superclasses and if the class has a virtual destructor.
	 */
	@IndexValueClass
	public static class SuperClassAndVirtualDestructorInfo implements Serializable {

		/** Serialization id */
		private static final long serialVersionUID = 1L;

		/**
		 * List of superclasses of the scanned class.
		 */
		private final List<String> superClasses;

		/**
		 * Denotes whether this class has a subclass. Is always false if created with
		 * {@link SuperClassAndVirtualDestructorInfo#SuperClassAndVirtualDestructorInfo(List, boolean)}.
		 *
		 */
		private final boolean hasAnySubClass;

		/**
		 * Denotes whether this class has a virtual destructor.
		 */
		private final boolean declaresVirtualDestructor;

		/**
		 * Creates the information for a scanned class from its superclasses and whether it declares a virtual
		 * destructor.
		 */
		public SuperClassAndVirtualDestructorInfo(List<String> superClasses, boolean declaresVirtualDestructor) {
			this.superClasses = superClasses;
			this.declaresVirtualDestructor = declaresVirtualDestructor;
			this.hasAnySubClass = false;
		}

		/**
		 * An empty superclass list is needed for the creation of classes with subclasses. The information that classes
		 * have subclasses is needed to check whether a class without virtual destructor has subclasses.
		 */
		public SuperClassAndVirtualDestructorInfo() {
			this.hasAnySubClass = true;
			this.superClasses = Collections.emptyList();
			this.declaresVirtualDestructor = false;
		}

		/**
		 * Returns whether the class declares a virtual destructor.
		 *
		 * @return true if the class declares a virtual destructor.
		 */
		public boolean hasVirtualDestructor() {
			return declaresVirtualDestructor;
		}

		/**
		 * Return the superclasses of the class.
		 *
		 * @return superclasses of the class.
		 */
		public List<String> getSuperClasses() {
			return superClasses;
		}

		/**
		 * Whether the class has at least one subclass.
		 *
		 * @return true if this class has a subclass.
		 */
		public boolean hasSubClass() {
			return this.hasAnySubClass;
		}
	}

	/**
	 * Creates a {@link SuperclassHierarchyValue} for every superclass in every class in this {@link ITokenElementContext}.
	 */
	@Override
	public List<SuperclassHierarchyValue> extract(ITokenElementContext fileContext) throws CheckException {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(
				fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED).getChildren(), EShallowEntityType.META);

		// Each "using namespace X" becomes the prefix "X::", later used to add qualified aliases
		// of every superclass name.
		List<String> usedNamespaces = metaEntities.stream()
				.filter(metaEntity -> metaEntity.getSubtype().equals("using namespace"))
				.map(metaEntity -> metaEntity.getName() + SCOPE).collect(Collectors.toList());

		List<SuperclassHierarchyValue> superclassHierarchyValues = new ArrayList<>();
		// Only types directly under the file root are scanned, so classes nested inside namespace
		// entities are not visited here.
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(
				fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED).getChildren(),
				EShallowEntityType.TYPE);
		for (ShallowEntity entity : entities) {
			if (!entity.getSubtype().equals("class")) {
				continue;
			}

			String classNamespace = determineNamespace(entity);
			// Both a defined destructor and a bare destructor declaration count, but only if
			// marked virtual.
			boolean declaresVirtualDestructor = ShallowEntityTraversalUtils
					.listEntitiesOfType(entity.getChildren(), EShallowEntityType.METHOD).stream().anyMatch(
							methodEntity -> (methodEntity.getSubtype().equals("destructor") //
									|| methodEntity.getSubtype()
											.equals("destructor declaration"))
											&& LanguageFeatureParser.CPP.isVirtual(methodEntity));

			List<String> superClasses = extractSuperclasses(entity, usedNamespaces);

			// Each superclass is also recorded under its unqualified name with the no-argument
			// info, marking it as having at least one subclass. With two using directives, a base
			// "a::B" yields "a::B", "X::B" and "Y::B", all trimmed to "B".
			for (String superclass : superClasses) {
				superclassHierarchyValues.add(new SuperclassHierarchyValue(fileContext.getUniformPath(),
						trimNamespaces(superclass), new SuperClassAndVirtualDestructorInfo()));
			}

			// The scanned class itself keys on its namespace-qualified name, for example
			// "ns::Foo", unlike the trimmed superclass entries.
			superclassHierarchyValues
					.add(new SuperclassHierarchyValue(fileContext.getUniformPath(), classNamespace + entity.getName(),
							new SuperClassAndVirtualDestructorInfo(superClasses, declaresVirtualDestructor)));
		}

		return superclassHierarchyValues;
	}

	/**
	 * Returns the entities namespace containing all parent namespaces.
	 */
	private static String determineNamespace(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		List<String> classNamespaces = new ArrayList<>();
		// Only ancestors whose subtype is "namespace" contribute; other enclosing entities are
		// skipped.
		while (parent != null) {
			if (parent.getSubtype().equals("namespace")) {
				classNamespaces.add(parent.getName());
			}
			parent = parent.getParent();
		}
		// To maintain hierarchy order (has to be reversed, since tree traversed upwards)
		Collections.reverse(classNamespaces);
		String classNamespace = String.join(SCOPE, classNamespaces);

		// The trailing "::" is appended only when a namespace exists, so a global class gets an
		// empty prefix rather than "::".
		if (!classNamespace.isEmpty()) {
			classNamespace += SCOPE;
		}
		return classNamespace;
	}

	/**
	 * Returns the entity's base classes and interfaces as String.
	 */
	private static List<String> extractSuperclasses(ShallowEntity entity, List<String> usingNamespaces) {
		List<IToken> entityStartTokens = entity.ownStartTokens();
		int colonIndex = TokenStreamUtils.firstTokenMatching(entityStartTokens, ETokenType.COLON);
		// Without a colon in the start tokens the class has no base list.
		if (colonIndex == -1) {
			return Collections.emptyList();
		}

		List<String> superClasses = new ArrayList<>();
		// The final start token is excluded, and the list is split on commas, one part per base
		// class.
		List<List<IToken>> superclassDeclarations = TokenStreamUtils.split(
				entityStartTokens.subList(colonIndex, entityStartTokens.size() - 1), ETokenType.COMMA);
		for (List<IToken> superclassDeclaration : superclassDeclarations) {
			// Keywords such as public or virtual are not identifiers, so for "public virtual
			// ns::Base" only "ns" and "Base" remain.
			List<IToken> identifiers = TokenStreamUtils.findAllTokens(superclassDeclaration,
					ETokenType.IDENTIFIER);
			if (identifiers.isEmpty()) {
				continue;
			}
			StringBuilder superclassNamespace = new StringBuilder();
			// The last identifier is the class name and any earlier ones become its "::"-separated
			// qualifier.
			String superclassName = identifiers.removeLast().getText();
			for (IToken identifier : identifiers) {
				superclassNamespace.append(identifier.getText()).append(SCOPE);
			}
			superClasses.add(superclassNamespace + superclassName);
			for (String usingNamespace : usingNamespaces) {
				superClasses.add(usingNamespace + superclassName);
			}
		}

		return superClasses;
	}

	/**
	 * Trims all previous namespaces of a string separated by "::".
	 */
	private static String trimNamespaces(String classWithNamespaces) {
		// "a::b::C" splits into three parts and yields "C"; a name without "::" is returned
		// unchanged.
		String[] splitNames = classWithNamespaces.split(SCOPE);
		return splitNames[splitNames.length - 1];
	}

	@Override
	public SuperclassHierarchyValue createValue(String uniformPath, String value,
			SuperClassAndVirtualDestructorInfo additionalInformation) {
		return new SuperclassHierarchyValue(uniformPath, value, additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		// Values must be looked up by class name so that a class can be matched with its subclass
		// entries.
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}
}

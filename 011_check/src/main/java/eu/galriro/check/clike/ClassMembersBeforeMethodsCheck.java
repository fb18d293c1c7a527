/*
 * Reports attributes that appear after the first method of a class body. `execute` collects class
 * entities and hands each one's direct attribute and method children to `checkMemberOrder`; for
 * C++ and C++/CLI `checkMemberOrderForCpp` first splits the children into sections at access
 * specifiers. `checkMemberOrder` walks the members in source order and sets a flag at the first
 * method that counts. `checkForStaticInitializer` decides whether a method counts, and
 * `exemptConstructors` makes constructors invisible to the walk.
 */
package eu.galriro.check.clike;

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
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ClassMembersBeforeMethodsCheck}
 * Checks if methods are defined after class members (attributes/global variables)
 */

@Check(id = "cqse-class-members-before-methods", languages = { ELanguage.GOSU, ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ClassMembersBeforeMethodsCheck extends CheckImplementationBase {

	// When true, `checkMemberOrder` skips constructors entirely, so they neither start the method
	// section nor get reported; defaults to false.
	@CheckOption(name = "Exemption: constructors", description = "Constructors can be in front of class members")
	private boolean exemptConstructors = false;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), Set.of(EShallowEntityType.TYPE), Set.of("class"));
		for (ShallowEntity type : types) {
			// C++ bodies are checked per access section, because access specifiers appear as META
			// children between members.
			if (context.getLanguage() == ELanguage.CPP || context.getLanguage() == ELanguage.CPP_MS_CLI) {
				checkMemberOrderForCpp(type);
			} else {
				// Only direct ATTRIBUTE and METHOD children are kept, in source order, so nested
				// types or other entities between members do not affect the order check.
				checkMemberOrder(CollectionUtils.filter(type.getChildren(),
						child -> child.getType() == EShallowEntityType.ATTRIBUTE
								|| child.getType() == EShallowEntityType.METHOD));
			}
		}
	}

	private void checkMemberOrder(List<ShallowEntity> entities) throws CheckException {
		boolean methodDefinitionStarted = false;
		for (ShallowEntity entity : entities) {
			// The skip runs before any type test, so an exempt constructor between attributes
			// changes nothing.
			if (exemptConstructors && entity.getSubtype().equals("constructor")) {
				continue;
			}
			// Once the flag is set, later methods are not examined again. Example: `int a; void
			// m(); int b;` reports only `b`. In Java, `static {...} int a; void m();` reports
			// nothing, because the initializer leaves the flag false.
			if (!methodDefinitionStarted && entity.getType() == EShallowEntityType.METHOD) {
				methodDefinitionStarted = checkForStaticInitializer(entity);
			} else if (methodDefinitionStarted && entity.getType() == EShallowEntityType.ATTRIBUTE) {
				// Each attribute after the first counting method gets its own finding at that
				// attribute.
				buildFinding("`" + entity.getName() + "` should be before any method declaration",
						buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}

	// Returns whether this method starts the method section: Java static initializers and C#
	// static constructors do not, so they may precede attributes.
	private boolean checkForStaticInitializer(ShallowEntity entity) {
		if (context.getLanguage() == ELanguage.JAVA) {
			return !entity.getSubtype().equals("static initializer");
		}
		if (context.getLanguage() == ELanguage.CS) {
			return !entity.getSubtype().equals("static constructor");
		}
		// In every other language, any method starts the section.
		return true;
	}

	private void checkMemberOrderForCpp(ShallowEntity classEntity) throws CheckException {
		List<ShallowEntity> membersList = new ArrayList<>();
		for (ShallowEntity child : classEntity.getChildren()) {
			EShallowEntityType type = child.getType();
			// `String.matches` needs a full match, so only a subtype of exactly public, protected
			// or private ends a section.
			if (type == EShallowEntityType.META && child.getSubtype().matches("public|protected|private")) {
				// end order check at access specifier
				checkMemberOrder(membersList);
				// Clearing starts the next section fresh, and each `checkMemberOrder` call has its
				// own flag. So `public: void f(); private: int b;` does not report `b`.
				membersList.clear();
			} else if (type == EShallowEntityType.ATTRIBUTE || type == EShallowEntityType.METHOD) {
				membersList.add(child);
			}
		}
		// Checks the members after the last access specifier, or the whole class if it has none.
		checkMemberOrder(membersList);
	}

}

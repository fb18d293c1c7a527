/*
 * Reports a finding when the first type entity of subtype "class" in a MATLAB file is named
 * differently from the file. execute lists the TYPE entities of the syntax tree and takes the
 * first "class", then compares its name with the last element of the uniform path, minus its
 * extension. The finding is placed on the class's first line.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * If the first class in a file does not have the same name as the filename, issue a violation at that class.
 */
@Check(id = "cqse-inconsistent-class-and-filename", languages = { ELanguage.MATLAB }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class InconsistentClassAndFilenameCheck extends CheckImplementationBase {

	private static final String CHECK_NAME = "The name of the first class defined in a file should match the file name";

	@Override
	public void execute() throws CheckException {
		// Only TYPE entities whose subtype is exactly "class" qualify; the first in the list order
		// wins, and null results when there is none.
		ShallowEntity firstClass = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE).stream()
				.filter(entity -> entity.getSubtype().equals("class")).findFirst().orElse(null);
		if (firstClass == null) {
			return;
		}

		String className = firstClass.getName();
		// A class entity without a name is skipped rather than compared.
		if (className == null) {
			return;
		}

		String fileName = UniformPathUtils.getElementName(context.getUniformPath());
		String fileNameWithoutExtension = FileSystemUtils.getFilenameWithoutExtension(fileName);

		// String.equals is case-sensitive, so a class "foo" in a file whose name without extension
		// is "Foo" is reported.
		if (!className.equals(fileNameWithoutExtension)) {
			buildFinding(CHECK_NAME,
					buildLocation().forEntityFirstLine(firstClass)).createAndStore();
		}

	}

}

/*
 * Reports a finding when the first function of a MATLAB file is named differently from the file,
 * unless the file declares a class at top level. execute first scans the root entity's direct
 * children for a "class" type and returns if it finds one. It then selects METHOD entities and
 * takes the first. The file name comes from the origin id of that function's first own start token
 * rather than from the context's path.
 */
package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.file.Paths;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * If the name of the first function in a file does not match the filename, issue a finding at that function.
 * Does not apply to files that define a class at top level.
 */
@Check(id = "cqse-inconsistent-function-and-filename", languages = { ELanguage.MATLAB }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class InconsistentFunctionAndFilename extends CheckImplementationBase {

	protected static final String CHECK_NAME = "The name of the first function defined in a file should be the same as the filename";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = context.getRootEntity(getCodeViewOption()).getChildren();

		for (ShallowEntity entity : entities) {
			// Only direct children of the root are inspected, so a class nested deeper does not
			// suppress the check.
			if (EShallowEntityType.TYPE == entity.getType() && entity.getSubtype().equals("class")) {
				return;
			}
		}
		List<ShallowEntity> functions = this.select("//METHOD");
		if (functions.size() <= 0) {
			return;
		}
		// The first selected METHOD is treated as the file's first function.
		ShallowEntity firstFunction = functions.get(0);
		String functionName = firstFunction.getName();
		// This requires the function entity to have at least one own start token; get(0) throws
		// otherwise.
		IToken someToken = firstFunction.ownStartTokens().get(0);
		String uniformPath = someToken.getOriginId();
		String filename = Paths.get(uniformPath).getFileName().toString();
		// The text after the last dot is removed, so a function "run" matches a file "run.m".
		String filenameWithoutExtension = StringUtils.removeLastPart(filename, '.');

		// Case-sensitive comparison.
		if (!functionName.equals(filenameWithoutExtension)) {
			buildFinding(CHECK_NAME,
					buildLocation().forEntityFirstLine(firstFunction)).createAndStore();
		}

	}

}

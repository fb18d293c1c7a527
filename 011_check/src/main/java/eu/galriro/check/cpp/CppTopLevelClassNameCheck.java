package eu.galriro.check.cpp;

import eu.galriro.check.base.TopLevelTypeCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.io.File;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Checks that the names of top-level C++ classes match the file name.
 */
@Check(id = "cqse-cpp-top-level-class-name", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppTopLevelClassNameCheck extends TopLevelTypeCheckBase {

	/** Tests if a given {@link ShallowEntity} is a top-level class. */
	@Override
	protected boolean isTopLevelType(ShallowEntity typeEntity) {
		return LanguageFeatureParser.CPP.isTopLevelClass(typeEntity);
	}

	/**
	 * Adds a finding to each {@link ShallowEntity} representing a top-level class iff the name of that class does
	 * not match the file name.
	 */
	@Override
	protected void analyzeTopLevelTypes(List<ShallowEntity> topLevelTypeEntities) {
		// Only the extension is dropped, so "Foo.h" and "Foo.cpp" both expect a class named "Foo";
		// the comparison is case-sensitive.
		String fileName = FileSystemUtils.getFilenameWithoutExtension(new File(context.getUniformPath()));

		for (ShallowEntity entity : topLevelTypeEntities) {
			// Each mismatching top-level class is reported separately, so a file with two classes
			// reports at least one of them.
			if (!fileName.equals(entity.getName())) {
				buildFinding("Class name `" + entity.getName() + "` does not match file name `" + fileName + "`",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}
}

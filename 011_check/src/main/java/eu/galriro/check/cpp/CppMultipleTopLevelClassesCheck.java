package eu.galriro.check.cpp;

import eu.galriro.check.base.TopLevelTypeCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * C++ version for {@link TopLevelTypeCheckBase}
 */
@Check(id = "cqse-cpp-multiple-top-level-classes", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class CppMultipleTopLevelClassesCheck extends TopLevelTypeCheckBase {

	/** Tests if a given {@link ShallowEntity} is a top-level class. */
	@Override
	protected boolean isTopLevelType(ShallowEntity typeEntity) {
		// Which classes count as top-level is decided by the C++ language feature parser, not by
		// this check.
		return LanguageFeatureParser.CPP.isTopLevelClass(typeEntity);
	}



	/**
	 * Adds findings to all top-level classes iff there is more than one.
	 */
	@Override
	protected void analyzeTopLevelTypes(List<ShallowEntity> topLevelTypeEntities) throws CheckException {
		// A single class, or none, produces no finding; once there are two, every one of them is
		// reported, not only the extras.
		if (topLevelTypeEntities.size() > 1) {
			for (ShallowEntity entity : topLevelTypeEntities) {
				buildFinding("Multiple top-level class definitions in one file",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
			}
		}
	}
}

package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for checks that only apply to header files of C-like languages (recognized by their
 * file extension, such as {@code .h} or {@code .hpp}).
 */
public abstract class HeaderFileCheckBase extends CheckImplementationBase {

	/** The file extensions of header files, in lower case. */
	private static final Set<String> HEADER_FILE_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inc", "inl");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		String extension = FileSystemUtils.getFileExtension(context.getUniformPath());
		if (extension != null && HEADER_FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT))) {
			executeHeaderCheck();
		}
	}

	/** Runs the check on the current file, which is a header file. */
	protected abstract void executeHeaderCheck() throws CheckException;
}

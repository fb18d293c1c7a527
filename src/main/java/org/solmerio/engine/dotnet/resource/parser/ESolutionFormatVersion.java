package org.solmerio.engine.dotnet.resource.parser;

import java.io.Serial;

import org.w3c.dom.Element;

/**
 * The formats of Visual Studio projects, by the solution format version that they belong to.
 */
public enum ESolutionFormatVersion {

	/**
	 * Visual Studio .NET 2002 and 2003 (solution format 7.00 and 8.00): the project file has the root element
	 * {@code VisualStudioProject} and lists its files as {@code File} elements with a {@code RelPath}.
	 */
	VISUAL_STUDIO_2002_2003,

	/**
	 * Visual Studio 2005 and later (solution format 9.00 and higher): the project file is an MSBuild file with the
	 * root element {@code Project}.
	 */
	MSBUILD;

	/**
	 * Returns the format of a project file with the given root element.
	 *
	 * @throws UnsupportedFormatException
	 *             if the root element belongs to no known project format.
	 */
	public static ESolutionFormatVersion fromProjectRootElement(Element root) throws UnsupportedFormatException {
		return switch (root.getTagName()) {
			case "VisualStudioProject" -> VISUAL_STUDIO_2002_2003;
			case "Project" -> MSBUILD;
			default -> throw new UnsupportedFormatException(
					"Unknown project format with root element <" + root.getTagName() + ">");
		};
	}

	/** Thrown if a project or solution file has a format that is not supported. */
	public static class UnsupportedFormatException extends Exception {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public UnsupportedFormatException(String message) {
			super(message);
		}
	}
}

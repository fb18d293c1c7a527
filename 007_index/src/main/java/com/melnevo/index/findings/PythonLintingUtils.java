package com.melnevo.index.findings;

import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

public final class PythonLintingUtils {

	/**
	 * Writes the given files so that analysis can run on them. Returns a map from the filenames that were used for
	 * writing to the original token element info.
	 */
	public static @NonNull Map<String, TokenElementInfo> prepareFilesForAnalysis(
			@NonNull List<TokenElementInfo> tokenElements, @NonNull CanonicalFile tempDirectory) throws IOException {
		Map<String, TokenElementInfo> pathToElement = new HashMap<>();
		// Files are named by position, for example file0.py and file1.py. Unique names keep
		// elements with the same base name from overwriting each other, and the returned map is
		// the only way back to the original element.
		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			String fileName = "file" + fileId++ + ".py";
			// All files go flat into the temp directory, so the original directory structure is
			// not reproduced.
			Path file = tempDirectory.toPath().resolve(fileName);
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());

			pathToElement.put(fileName, tokenElement);
		}
		return pathToElement;
	}

	private PythonLintingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}

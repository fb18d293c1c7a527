package org.solmerio.lib.commons.graph;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Renders graphs given in the DOT language by running the Graphviz {@code dot} program, which must be on the
 * {@code PATH}.
 */
public class GraphvizGenerator {

	/** Name of the Graphviz executable. */
	private static final String DOT_EXECUTABLE = "dot";

	/**
	 * Renders the DOT source into the given file in the given format.
	 *
	 * @throws IOException
	 *             if the temporary input file cannot be written.
	 * @throws GraphvizException
	 *             if {@code dot} is not available or fails.
	 */
	public void generateFile(String dotSource, File outputFile, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		Path dotFile = Files.createTempFile("graph", ".dot");
		try {
			Files.writeString(dotFile, dotSource, StandardCharsets.UTF_8);
			runDot(dotFile, outputFile.toPath(), format);
		} finally {
			Files.deleteIfExists(dotFile);
		}
	}

	/**
	 * Renders the DOT source into an image.
	 *
	 * @throws IOException
	 *             if the temporary files cannot be written or read.
	 * @throws GraphvizException
	 *             if {@code dot} is not available or fails.
	 */
	public BufferedImage generateImage(String dotSource) throws IOException, GraphvizException {
		Path imageFile = Files.createTempFile("graph", "." + EGraphvizOutputFormat.PNG.getFileExtension());
		try {
			generateFile(dotSource, imageFile.toFile(), EGraphvizOutputFormat.PNG);
			BufferedImage image = ImageIO.read(imageFile.toFile());
			if (image == null) {
				throw new GraphvizException("Graphviz produced no readable image.");
			}
			return image;
		} finally {
			Files.deleteIfExists(imageFile);
		}
	}

	/** Runs {@code dot} on the input file, writing the given format to the output file. */
	private static void runDot(Path dotFile, Path outputFile, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		ProcessBuilder builder = new ProcessBuilder(DOT_EXECUTABLE, "-T" + format.getFileExtension(), "-o",
				outputFile.toString(), dotFile.toString());
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new GraphvizException("Could not run '" + DOT_EXECUTABLE + "'. Is Graphviz installed?", e);
		}

		// stdout is discarded, so reading stderr to its end cannot block the process.
		String errorOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new GraphvizException("Interrupted while waiting for '" + DOT_EXECUTABLE + "'.", e);
		}
		if (exitCode != 0) {
			throw new GraphvizException(
					"'" + DOT_EXECUTABLE + "' failed with exit code " + exitCode + ": " + errorOutput.strip());
		}
	}
}

package com.melnevo.index.helper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Utility methods for images.
 */
public final class ImageUtil {

	private ImageUtil() {
		// not instantiable
	}

	/**
	 * Encodes the image as JPEG. JPEG holds no transparency, so an image with an alpha channel is drawn onto a white
	 * background first.
	 *
	 * @throws IOException if the image cannot be encoded
	 */
	public static byte[] createJpegBytes(BufferedImage image) throws IOException {
		BufferedImage rgbImage = image;
		if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
			rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = rgbImage.createGraphics();
			try {
				graphics.drawImage(image, 0, 0, Color.WHITE, null);
			} finally {
				graphics.dispose();
			}
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (!ImageIO.write(rgbImage, "jpg", output)) {
			throw new IOException("No JPEG writer available");
		}
		return output.toByteArray();
	}
}

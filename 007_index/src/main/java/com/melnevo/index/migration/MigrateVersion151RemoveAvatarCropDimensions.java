/*
 * Rewrites the global "avatars" store so each user's images are stored already cropped, for
 * storage version 151. One scan of the input fills two maps keyed by the user name taken from the
 * key: decoded original images and crop rectangles read from serialized data. Then, for each user
 * that has both, the image is cropped and a JPEG is written to the output under "user|SIZE" for
 * each avatar size. Users without crop data get nothing written here. Unreadable entries are
 * logged and skipped.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.index.helper.ImageUtil;
import com.melnevo.index.user.EAvatarSize;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.imgscalr.Scalr;

/** Removes avatar crop dimensions in store and saves cropped images directly */
@ThreadSafe
public class MigrateVersion151RemoveAvatarCropDimensions implements IBatchStorageMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void migrate(IStore input, IStore output,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {

		if (input == null || output == null) {
			// avatar store needs to exist, otherwise this migration does not perform any step
			return;
		}

		// The maps are wrapped with synchronized views because they are filled from inside the
		// scan callback.
		Map<String, BufferedImage> userToAvatar = Collections.synchronizedMap(new HashMap<>());
		Map<String, Rectangle> userToCrop = Collections.synchronizedMap(new HashMap<>());
		extractImageAndCropDimension(input, userToAvatar, userToCrop);
		saveCroppedImageToOutputStore(output, userToAvatar, userToCrop);
	}

	private static void extractImageAndCropDimension(IStore input,
			Map<String, BufferedImage> userToAvatar, Map<String, Rectangle> userToCrop)
			throws StorageException {

		// The scan is given an empty byte prefix, and each key/value it reports is sorted by
		// scanEntries.
		input.scan(new byte[0], (key, value) -> scanEntries(userToAvatar, userToCrop, key, value));
	}

	private static void scanEntries(Map<String, BufferedImage> userToAvatar, Map<String, Rectangle> userToCrop,
			byte[] key, byte[] value) {
		if (value == null) {
			return;
		}
		String keyString = StringUtils.bytesToString(key);
		// Keys look like "u1|ORIGINAL" or "u1|...data": the part before the first '|' ("u1") is
		// the user, and the suffix decides whether the value is an image or crop data; any other
		// key is ignored.
		String username = StringUtils.getFirstPart(keyString, '|');
		if (keyString.endsWith("ORIGINAL")) {
			handleAvatar(userToAvatar, value, username);
		} else if (keyString.endsWith("data")) {
			handleCrop(userToCrop, value, username);
		}
	}

	private static void saveCroppedImageToOutputStore(IStore output, Map<String,
			BufferedImage> userToAvatar, Map<String, Rectangle> userToCrop) {
		for (Map.Entry<String, BufferedImage> entry : userToAvatar.entrySet()) {
			String user = entry.getKey();
			// The avatar map drives the loop, so a crop with no matching image is never used.
			Rectangle cropInfo = userToCrop.get(user);
			if (cropInfo == null) {
				// only images that have a location will be handled
				continue;
			}

			BufferedImage avatar = entry.getValue();

			BufferedImage croppedImage = avatar;
			// Cropping only happens when all four values are non-negative; otherwise the full
			// image is used as is.
			if (cropInfo.x >= 0 && cropInfo.y >= 0 && cropInfo.width >= 0 && cropInfo.height >= 0) {
				croppedImage = Scalr.crop(avatar, cropInfo.x, cropInfo.y, cropInfo.width, cropInfo.height);
			}

			for (EAvatarSize size : EAvatarSize.values()) {
				String key = user + "|" + size.name();
				byte[] keyAsBytes = StringUtils.stringToBytes(key);
				if (size.isThumbnail()) {
					// croppedImage is reassigned here, so each thumbnail size is resized from the
					// previous size's result, and any non-thumbnail size writes whatever image the
					// variable holds at that point; the order of EAvatarSize.values() therefore
					// shapes the output.
					croppedImage = Scalr.resize(croppedImage, Scalr.Method.ULTRA_QUALITY, size.getSize());
				}
				try {
					byte[] imageAsBytes = ImageUtil.createJpegBytes(croppedImage);
					output.put(keyAsBytes, imageAsBytes);
				} catch (StorageException | IOException e) {
					LOGGER.error(e);
				}
			}
		}
	}

	private static void handleAvatar(Map<String, BufferedImage> userToAvatar, byte[] value, String username) {
		try {
			// ImageIO.read returns null rather than throwing when no registered reader accepts the
			// bytes.
			BufferedImage parsedAvatar = ImageIO.read(new ByteArrayInputStream(value));
			userToAvatar.put(username, parsedAvatar);
		} catch (IOException e) {
			LOGGER.error("Could not parse avatar bytes as BufferedImage.");
		}
	}

	private static void handleCrop(Map<String, Rectangle> userToCrop, byte[] value, String username) {
		try {
			// The value is read as a serialized object graph, and every java.awt.Rectangle
			// instance in it becomes the user's crop, so with several the last one found wins.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			SerializedClass rectangleClass = entityPool.findClass("java.awt.Rectangle");
			for (SerializedObject entity : SerializedEntityUtils
					.findInstancesOf(rectangleClass, entityPool)) {
				Object x = entity.getFieldValue("x");
				Object y = entity.getFieldValue("y");
				Object width = entity.getFieldValue("width");
				Object height = entity.getFieldValue("height");
				if (!(x instanceof Integer && y instanceof Integer && width instanceof Integer &&
						height instanceof Integer)) {
					LOGGER.error("Rectangle field values are not integers, cannot parse crop.");
					// A non-integer field stops parsing this entry, but a rectangle already put
					// from it stays in the map.
					return;
				}
				Rectangle crop = new Rectangle((Integer) x, (Integer) y, (Integer) width, (Integer) height);
				userToCrop.put(username, crop);
			}
		} catch (IOException e) {
			LOGGER.error("Error when trying to access serialized entity.", e);
		}
	}

	@Override
	public String getStoreName() {
		return "avatars";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V151;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}

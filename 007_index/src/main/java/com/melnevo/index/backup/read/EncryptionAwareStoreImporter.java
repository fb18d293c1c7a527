package com.melnevo.index.backup.read;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles the import of stores, taking encryption into account. */
public class EncryptionAwareStoreImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Set<String> encryptedEntryNames = new HashSet<>();

	private SecretKeySpec decryptionKey;

	private final ZipFile backupFile;

	public EncryptionAwareStoreImporter(ZipFile backupFile) throws IOException {
		this.backupFile = backupFile;
		byte[] entryNameContent = readEncryptedEntriesContent(backupFile);
		if (entryNameContent == null) {
			// no encryption happened
			return;
		}
		// Each known key is tried in turn. A key only counts as correct if it decrypts the entry
		// and the text starts with the marker line; otherwise the next key is tried.
		for (SecretKeySpec keyCandidate : EncryptedStorageHandler.getAllKeys()) {
			try {
				String content = StringUtils
						.bytesToString(EncryptedStorageHandler.decrypt(entryNameContent, keyCandidate));
				if (content == null || !content.startsWith("Following stores have been encrypted:")) {
					// successfully decrypted, but it is not actually our encrypted store list
					continue;
				}
				decryptionKey = keyCandidate;
				List<String> lines = StringUtils.splitLinesAsList(content);
				// first line is the disclaimer
				lines.remove(0);
				encryptedEntryNames.addAll(CollectionUtils.map(lines, String::trim));
				return;
			} catch (StorageException e) {
				LOGGER.debug(e);
			}
		}
		// The backup has an encrypted-stores list, but none of the keys produced a valid one.
		throw new IOException("No key found that could decrypt the backup!");
	}

	private static byte[] readEncryptedEntriesContent(ZipFile backupFile) throws IOException {
		ZipArchiveEntry entry = backupFile.getEntry("Encrypted-Stores");
		if (entry == null) {
			return null;
		}
		try (InputStream inputStream = backupFile.getInputStream(entry)) {
			return FileSystemUtils.readStreamBinary(inputStream);
		}
	}

	public void importStore(ZipArchiveEntry entry, IStore store, ICancelable cancelable)
			throws StorageException, IOException, ExecutionCanceledException {
		try (InputStream stream = backupFile.getInputStream(entry)) {
			if (encryptedEntryNames.contains(entry.getName())) {
				importEncryptedStore(stream, store, decryptionKey, cancelable);
			} else {
				BufferedInputStream in = new BufferedInputStream(stream);
				DataInputStream din = new DataInputStream(in);
				// Entries that are not in the list are still sniffed. In that case decryptionKey
				// may be null if the backup had no list.
				if (isLikelyEncrypted(in, din)) {
					// this is a fallback that should not generally be used, as the correct decryption key has to be
					// used
					importEncryptedStore(in, store, decryptionKey, cancelable);
				} else {
					StorageUtils.importStore(store, din, cancelable);
				}
			}
		}
	}

	private static void importEncryptedStore(InputStream in, IStore store, SecretKeySpec decryptionKey,
			ICancelable cancelable) throws IOException, StorageException, ExecutionCanceledException {
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, decryptionKey);
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(decrypted))) {
			StorageUtils.importStore(store, din, cancelable);
		}
	}

	/**
	 * Check if the input stream is likely to be encrypted. We check the size of the first key in the store, if it is
	 * above 0x01000000 = 16777216, we interpret the store as encrypted.
	 *
	 * @param in
	 *            the stream.
	 * @param din
	 *            the data input stream.
	 * @return {@code true} if the store is likely encrypted.
	 */
	public static boolean isLikelyEncrypted(BufferedInputStream in, DataInputStream din) throws IOException {
		// The mark must cover the 4-byte int that is read next, so that reset can rewind the
		// stream and the store import still sees the key size.
		in.mark(5);
		int firstKeySize = din.readInt();
		in.reset();
		// A plain store starts with a key size that is -1 or from 0 below 2^24. Anything from
		// 16777216 upward, or below -1, is treated as encrypted.
		return firstKeySize >= 1 << 24 || firstKeySize < -1;
	}

	public boolean isEncryptedName(String zipEntryName) {
		return encryptedEntryNames.contains(zipEntryName);
	}

	public SecretKeySpec getDecryptionKey() {
		return decryptionKey;
	}
}

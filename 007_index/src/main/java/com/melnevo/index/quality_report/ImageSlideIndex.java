/*
 * Stores slide images as serialized byte arrays keyed by a string id in one global store. Writes
 * and reads go through StorageUtils serialization. The id listing and bulk removal are what the
 * image cleanup trigger uses to drop images that no report references.
 */
package com.melnevo.index.quality_report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

@Index(name = ImageSlideIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = {
		byte[].class
})
public class ImageSlideIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "image-slide-index";

	public ImageSlideIndex(IStore store) {
		super(store);
	}

	/**
	 * @return the image data for an image given by the identifier.
	 */
	public byte[] getSlideImage(String imageId) throws StorageException {
		// Deserializes whatever was stored under the id and casts it, so the value must have been
		// written by storeSlideImage.
		return (byte[]) StorageUtils.deserialize(store.getWithString(imageId));
	}

	/**
	 * Saves a slide image.
	 */
	public void storeSlideImage(String imageId, byte[] image) throws StorageException {
		store.putWithString(imageId, StorageUtils.serialize(image));
	}

	public List<String> getAllImageIds() throws StorageException {
		// Lists every string key in the store, which here means every stored image id.
		return StorageUtils.listStringKeys(store);
	}

	public void removeImages(Collection<String> imageIds) throws StorageException {
		// Copies the ids into a fresh ArrayList, so any collection type, such as a Set, can be
		// passed.
		store.removeWithStrings(new ArrayList<>(imageIds));
	}
}

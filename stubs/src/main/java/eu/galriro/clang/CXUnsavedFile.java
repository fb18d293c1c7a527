// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;

/** The content of a file given to libclang in memory instead of on disk. */
public class CXUnsavedFile {

	/** The wrapped structure. */
	final org.bytedeco.llvm.clang.CXUnsavedFile unsavedFile = new org.bytedeco.llvm.clang.CXUnsavedFile();

	/** Native copies of the name and the content, kept reachable as long as the structure. */
	private BytePointer filename;
	private BytePointer contents;

	/** Sets the name of the file. */
	public void setFilename(String value) {
		filename = new BytePointer(value, StandardCharsets.UTF_8);
		unsavedFile.Filename(filename);
	}

	/** Sets the content of the file; its length is set to the number of UTF-8 bytes of it. */
	public void setContents(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		contents = new BytePointer(bytes.length);
		contents.put(bytes);
		unsavedFile.Contents(contents);
		unsavedFile.Length(bytes.length);
	}
}

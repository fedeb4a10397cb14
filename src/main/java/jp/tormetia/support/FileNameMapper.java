/*
 * Filters zip entry names. Any name that contains the macOS resource folder, .DS_Store or
 * Thumbs.db maps to null, which under the zt-zip NameMapper contract marks the entry as skipped.
 * All other names pass through unchanged.
 */
package jp.tormetia.support;

import org.zeroturnaround.zip.NameMapper;

public class FileNameMapper implements NameMapper {

	private static final NameMapper instance = new FileNameMapper();

	static NameMapper getInstance() {
		return instance;
	}

	@Override
	public String map(String name) {
		if (name.contains("__MACOSX/")
			|| name.contains(".DS_Store")
			|| name.contains("Thumbs.db")) {
			return null;
		}
		return name;
	}
}

/*
 * Callback for zt-zip iteration that writes each entry under outputDir with the name the mapper
 * chooses. Folders are created as needed, and files already there are replaced.
 */
package jp.tormetia.support;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;

/**
 * Unpacks zip entries into a folder, renaming them through a NameMapper.
 */
public class UnpackerEx implements ZipEntryCallback {

	private final File outputDir;
	private final NameMapper mapper;

	public UnpackerEx(File outputDir, NameMapper mapper) {
		this.outputDir = outputDir;
		this.mapper = mapper;
	}

	@Override
	public void process(InputStream in, ZipEntry zipEntry) throws IOException {
		String name = mapper.map(zipEntry.getName());
		// A null name skips the entry.
		if (name == null) return;

		// The mapped name resolves relative to outputDir, so "a/b.txt" lands in outputDir/a.
		File file = new File(outputDir, name);
		if (zipEntry.isDirectory()) {
			// The result of mkdirs is not checked, and an existing folder is accepted.
			file.mkdirs();
			return;
		}
		// Parent folders are made for file entries too, since a zip need not list a folder before
		// the files in it.
		file.getParentFile().mkdirs();
		// The stream belongs to the zip iterator, so it stays open.
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

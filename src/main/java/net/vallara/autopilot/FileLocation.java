/*
 * Holds a file path together with an integer type that says where the file is stored.
 */
package net.vallara.autopilot;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileLocation {
	protected String filePath;
	protected int filePathType;


	public FileLocation(final String filePath, final int filePathType) {
		this.filePath = filePath;
		this.filePathType = filePathType;
	}

	public final int getFilePathType() {
		return filePathType;
	}


	@Override
	public String toString() {
		// LinkedHashMap keeps insertion order, so the output always reads {filePath=...,
		// filePathType=...}.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("filePath", filePath);
		// Type 1 prints as FileSystem, and any other value prints as Assets.
		m.put("filePathType", filePathType == 1 ? "FileSystem" : "Assets");
		return m.toString();
	}
}

/*
 * A serializable pair of a name and a byte count, whose natural order puts larger sizes first.
 */
package com.welnelin.unclouded.model;

import java.io.Serializable;

public final class FileSizeEntry implements Serializable, Comparable<FileSizeEntry> {

	private static final long serialVersionUID = 207115069686350257L;

	public String name;
	public long bytes;

	@Override
	public final int compareTo(FileSizeEntry another) {
		// The comparison is reversed: sizes 10 and 5 give -1, so 10 sorts before 5.
		return bytes < another.bytes ? 1 : bytes == another.bytes ? 0 : -1;
	}

	public FileSizeEntry() {

	}

	public FileSizeEntry(String name, long size) {
		this.name = name;
		bytes = size;
	}

	@Override
	public final String toString() {
		return "name=" + name + ", bytes=" + bytes;
	}
}

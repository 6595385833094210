/*
 * Splits a path into its last segment and a file name into its extension, returning null rather
 * than an empty string when there is none.
 */
package com.mivato.jlc.util.utils;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 取路径中的文件名（最后一个 "/" 之后的部分）。
	 * 没有 "/"（不是路径，例如提示文字）或以 "/" 结尾时为 null
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int index = path.lastIndexOf('/');
		if (index < 0 || index == path.length() - 1) {
			return null;
		}
		// Example: "a/b.txt" gives "b.txt", while "b.txt" and "a/" give null.
		return path.substring(index + 1);
	}

	/**
	 * 取文件扩展名（最后一个 "." 之后的部分，不含 "."），没有扩展名时为 null
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf('.');
		if (index < 0 || index == fileName.length() - 1) {
			return null;
		}
		return fileName.substring(index + 1);
	}
}

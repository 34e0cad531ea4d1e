/*
 * Deletes the file at a path; a null path or a failed delete gives false.
 */
package com.evrovan.speech.utils;

import java.io.File;

public class FileOperator {
	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}

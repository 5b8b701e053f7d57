/*
 * Reads a whole file into memory. An IOException, such as for a missing file, goes to the caller.
 */
package com.quasarel.messengerpal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Utils {
	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}

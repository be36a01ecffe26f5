/*
 * Copies a file over its target with NIO and wraps any I/O failure in an unchecked
 * FentatraException that names both files.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** I/O utilities. */
public final class IOUtils {
    /** Copies a file, replacing the target. */
    public static void copy(File from, File to) {
        try {
            // Without REPLACE_EXISTING, an existing target file would make the copy fail.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FentatraException("Unable to copy " + from + " to " + to, e);
        }
    }
}

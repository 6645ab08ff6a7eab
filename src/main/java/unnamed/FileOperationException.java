/*
 * Concrete FileException that passes the file, the other file and the reason unchanged to the
 * parent.
 */
package unnamed;

import java.io.File;

public final class FileOperationException
extends FileException {
    public FileOperationException(File file, File other, String reason) {
        super(file, other, reason);
    }
}

/*
 * Abstract FileException that carries only the file, with no second file and no reason.
 */
package unnamed;

import java.io.File;

public abstract class FileFailure
extends FileException {
    public FileFailure(File file) {
        super(file, null, null);
    }
}

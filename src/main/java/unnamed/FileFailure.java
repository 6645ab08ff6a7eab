package unnamed;

import java.io.File;

/**
 * Abstract and takes only the file. Instances come from concrete subclasses.
 */
public abstract class FileFailure
extends FileBaseException {
    public FileFailure(File file) {
        super(file);
    }
}

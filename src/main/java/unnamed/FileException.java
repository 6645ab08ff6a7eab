/*
 * IOException whose message joins a file, an optional second file and an optional reason, leaving
 * out any null part. For example, files a and b with reason "exists" give "a -> b: exists", and
 * file a alone gives "a".
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class FileException
extends IOException {
    public FileException(File file, File other, String reason) {
        super(FileException.buildMessage(file, other, reason));
    }

    private static String buildMessage(File file, File other, String reason) {
        StringBuilder stringBuilder = new StringBuilder(file.toString());
        if (other != null) {
            stringBuilder.append(" -> " + other);
        }
        if (reason != null) {
            stringBuilder.append(": ".concat(reason));
        }
        String message = stringBuilder.toString();
        AppUtil.checkNotNullExpressionValue("toString(...)", message);
        return message;
    }
}

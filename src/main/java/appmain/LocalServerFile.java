package appmain;

import java.io.File;

/**
 * The local command server's file in the temporary folder.
 */
class LocalServerFile {

    static File getFile() {
        return new File(System.getProperty("java.io.tmpdir"), "appmain-localserver");
    }
}

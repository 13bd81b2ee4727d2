// Stand-in for app.util.io.IoUtils (not served), handing on to commons-io.
package app.util.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class IoUtils {

    public static void copyUrlToFile(URL url, File file) throws IOException {
        FileUtils.copyURLToFile(url, file);
    }
}

// Stand-in for Umeng's DeltaUpdate (not served), handing on to jbsdiff: applies a bsdiff patch to a file.
package com.umeng.update.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.io.FileUtils;

public class DeltaUpdate {

    /** Writes newPath from oldPath and the patch; on failure no new file is left. */
    public static int bspatch(String oldPath, String newPath, String patchPath) {
        File target = new File(newPath);
        try (OutputStream out = new FileOutputStream(target)) {
            Patch.patch(FileUtils.readFileToByteArray(new File(oldPath)),
                    FileUtils.readFileToByteArray(new File(patchPath)), out);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            return -1;
        }
    }
}

/*
 * Unpacks every entry of a ZIP archive into a folder with java.util.zip, and checks whether a path
 * opens as a ZIP.
 */
package io.dcloud.cigarette.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    /** 解压全部条目(含目录)到outDir，压缩包损坏时抛出异常 */
    public static void UnZipFolder(String zipFile, String outDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Entries keep their relative paths; www/js/app.js becomes outDir/www/js/app.js.
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates the parent because an archive may list a file without its folder entry,
                // as BlePluginExample's www/index.html does.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    // REPLACE_EXISTING overwrites files already in outDir.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static boolean isZip(String zipFile) {
        // True if ZipFile can open the file; any exception, including a missing file, gives false.
        // The file is closed again at once.
        try (ZipFile zip = new ZipFile(zipFile)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

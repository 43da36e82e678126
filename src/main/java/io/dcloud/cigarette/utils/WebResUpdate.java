/*
 * Unpacks a web-resource archive named in an Intent carrying the "unzip" action, and can delete
 * the old target directory and the used archive. updateWebRes reads the extras "from", "to" and
 * "cleanup", and a non-null webDir overrides "to". Deletion only happens when cleanup is present
 * and not "false". The private unzip reports each outcome with a long Toast, and its result
 * decides whether the archive is removed.
 */
package io.dcloud.cigarette.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class WebResUpdate {
    /**
     * Intent action that marks a request to unpack resources; both public methods compare against
     * it.
     */
    private final static String ACTION = "unzip";
    private final static String TAG = "WebResUpdate";

    /**
     * 是否需要检测更新
     */
    public static boolean needCheckUpdate(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    /**
     * 更新网页资源 - 解压和删除
     */
    public static void updateWebRes(Context ctx, Intent intent, @Nullable String webDir) {
        Log.e(TAG, "updateWebRes() called with: intent = [" + intent + "]");
        if (intent == null) {
            return;
        }

        if (ACTION.equals(intent.getAction())) {
            String from = intent.getStringExtra("from");
            String to = intent.getStringExtra("to");
            // A caller-supplied directory takes precedence over the Intent's "to" extra.
            if (webDir != null) {
                to = webDir;
            }
            String cleanup = intent.getStringExtra("cleanup");
            // compareToIgnoreCase(...) != 0 means cleanup is any value other than "false" in any
            // letter case, so "FALSE" disables it and "yes" enables it. The old directory is wiped
            // before unpacking, and only when ZipUtil accepts from as an archive.
            if (cleanup != null && cleanup.compareToIgnoreCase("false") != 0 && ZipUtil.isZip(from)) {
                delete(to); // 删除旧资源目录
            }
            // The archive is deleted only after unzip returned true, so a failed unpack leaves it
            // in place for another attempt.
            if (unzip(ctx, from, to) && cleanup != null && cleanup.compareToIgnoreCase("false") != 0) {
                delete(from); // 删除已解压的资源包
            }
        }
    }

    private static boolean unzip(Context ctx, String zipPathFile, String toDir) {
        if (zipPathFile == null || toDir == null) {
            Toast.makeText(ctx, "Unzip: 请设置from和to参数", Toast.LENGTH_LONG).show();
            Log.e(TAG, "unzip: 请设置from和to参数");
            return false;
        }
        File zipFile = new File(zipPathFile);
        File zipToDir = new File(toDir);

        if (!zipFile.exists()) {
            Toast.makeText(ctx, "Unzip: 压缩文件不存在 - " + zipPathFile, Toast.LENGTH_LONG).show();
            Log.e(TAG, "unzip: 压缩文件不存在 - " + zipPathFile);
            return false;
        }
        // mkdirs also creates missing parent directories; a false result stops before any
        // extraction.
        if (!zipToDir.exists()) {
            if (!zipToDir.mkdirs()) {
                Toast.makeText(ctx, "Unzip: 创建目标目录失败", Toast.LENGTH_LONG).show();
                Log.e(TAG, "unzip: 创建目标目录失败");
                return false;
            }
        }

        // 解压缩文件
        try {
            // Success here means only that UnZipFolder returned without throwing. Any exception is
            // turned into a Toast and a false return.
            ZipUtil.UnZipFolder(zipPathFile, toDir);
            Toast.makeText(ctx, "Unzip: 解压成功 - " + zipToDir, Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            Toast.makeText(ctx, "Unzip: 解压失败 - " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "unzip: 解压失败 - " + e.getMessage(), e);
            e.printStackTrace();
            return false;
        }
    }

    private static boolean delete(String fileOrDir) {
        if (fileOrDir == null) {
            return false;
        }
        return delete(new File(fileOrDir));
    }

    /**
     * Recursive delete: children are removed first because File.delete fails on a non-empty
     * directory.
     */
    private static boolean delete(File file) {
        boolean success = false;
        if (file.exists()) {
            Log.e(TAG, "delete: " + file.getAbsolutePath());
            if (file.isFile()) {
                success = file.delete();
            } else if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                // listFiles returns null on an I/O error or when the entry is not a directory;
                // that case and an empty directory both skip straight to deleting the directory
                // itself.
                if (!(childFiles == null || childFiles.length <= 0)) {
                    for (File childFile : childFiles) {
                        delete(childFile);
                    }
                }
                success = file.delete();
            }
        }
        // Reports only whether the top-level entry was removed. Results for the children are
        // ignored, and a path that does not exist returns false.
        return success;
    }
}

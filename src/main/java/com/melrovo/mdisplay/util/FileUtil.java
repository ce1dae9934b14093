/*
 * Two static helpers that move files between the app and the outside. One downloads an update
 * package to external storage with xUtils and, once the download succeeds, starts a VIEW intent
 * typed as an Android package so the installer opens it. The other reads a local file fully into
 * memory and returns it as one Base64 line. Neither keeps state between calls: download failures
 * are reported by a log line and a short toast, and read failures by a null result.
 */
package com.melrovo.mdisplay.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.melrovo.mdisplay.bean.UpDateJson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FileUtil {

    /**
     * Downloads the update's package_url to external storage, then opens the package installer on it.
     */
    public static void downLoadApk(final Context context, UpDateJson bean) {
        String url = bean.getPackage_url();
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(Environment.getExternalStorageDirectory(), name == null ? "update.apk" : name);
        RequestParams params = new RequestParams(url);
        params.setAutoRename(false);
        params.setSaveFilePath(file.getPath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                // Needed because context may be a non-Activity context such as the Application,
                // and starting an activity from one without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("downLoadApk", ex.getMessage());
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * The file's bytes as Base64 without line breaks, or null when it can't be read.
     */
    public static String file2Base64(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole file has been buffered in out by now; NO_WRAP keeps the encoded text on a
            // single line with no line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

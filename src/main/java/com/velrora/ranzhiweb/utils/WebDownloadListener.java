/*
 * Turns a WebView download request into a DownloadManager job saved to the public Downloads
 * folder. onDownloadStart copies the request details into fields, then either starts at once or
 * first asks for write-storage permission. When it asks, startDownload has to be called again
 * after permission is granted, and it uses the saved fields. startDownload clears the URL after
 * enqueuing, so a repeated call does nothing until the next download.
 */
package com.velrora.ranzhiweb.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.velrora.ranzhiweb.R;

public class WebDownloadListener implements DownloadListener {
    /**
     * Request code given to requestPermissions, so the permission result can be matched to this
     * listener.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 11;

    /**
     * Only the latest request is kept, so a second download before the permission answer replaces
     * the first.
     */
    private String _url;
    private String _userAgent;
    private String _contentDisposition;
    private String _mimeType;
    private long _contentLength;

    private final Activity activity;

    public WebDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        _url = url;
        _userAgent = userAgent;
        _contentDisposition = contentDisposition;
        _mimeType = mimeType;
        _contentLength = contentLength;

        // Below Android M permissions are granted at install time, so the runtime check applies
        // only from M up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asked on every download, also after an earlier denial; the fields wait for the result.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            startDownload();
        }
    }

    public void startDownload() {
        // Returns when no request is pending, including a second call after the download was
        // already enqueued.
        if (_url == null || _url.isEmpty())
            return;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_url));
        request.setMimeType(_mimeType);
        // The WebView's cookies for this URL and its user agent are forwarded, so the server sees
        // the same session as the page.
        String cookies = CookieManager.getInstance().getCookie(_url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", _userAgent);
        // The file name is guessed from the URL, content disposition and MIME type, and is used
        // both as the notification title and as the saved file name.
        request.setTitle(URLUtil.guessFileName(_url, _contentDisposition, _mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(_url, _contentDisposition, _mimeType));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(activity, activity.getString(R.string.text_downloading_file), Toast.LENGTH_LONG).show();

        _url = null;
    }
}

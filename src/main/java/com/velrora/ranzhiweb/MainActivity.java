/*
 * Drives the single screen. onCreate wires the WebView, its download listener and the open button,
 * shows the entry Preferences saved last if it is still valid, and then hands over to the privacy
 * helper. Opening an address builds a fresh WebEntry and asks the server about it in the
 * background; only a confirmed entry is saved and loaded. The entry field holds the check in
 * flight, so a newer open or onDestroy can cancel it. Permission answers come back through
 * onRequestPermissionsResult and go to the same download listener that asked.
 */
package com.velrora.ranzhiweb;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.velrora.ranzhiweb.utils.CustomAsyncTask;
import com.velrora.ranzhiweb.utils.Preferences;
import com.velrora.ranzhiweb.utils.PrivacyHelper;
import com.velrora.ranzhiweb.utils.WebDownloadListener;
import com.velrora.ranzhiweb.utils.WebEntry;

/**
 * Asks for privacy consent, opens the last server or the one typed in after the server confirms
 * it, and shows the server's pages with their downloads.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Package-private so MainActivityTest can select the item by this id.
     */
    static final int MENU_ABOUT = 1;

    private Preferences preferences;
    private EditText addressText;
    private WebView webView;
    private WebDownloadListener downloadListener;
    private WebEntry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = new Preferences(this);
        addressText = findViewById(R.id.address_text);
        webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        // Kept in a field because onRequestPermissionsResult must call startDownload on the same
        // instance that asked for the permission.
        downloadListener = new WebDownloadListener(this);
        webView.setDownloadListener(downloadListener);
        findViewById(R.id.open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, but not checked for emptiness: an empty field still goes through open
                // and ends in the no-answer toast.
                open(addressText.getText().toString().trim());
            }
        });

        WebEntry last = preferences.load();
        // load() is null until something has been saved; a valid saved entry is shown without a
        // new server check.
        if (last != null && last.isValid()) {
            show(last);
        }
        // Called on every create; MainActivityTest shows the consent dialog returning until it is
        // agreed and then staying away.
        PrivacyHelper.tryShowPrivacyAgreeDialog(this);
    }

    private void open(String address) {
        if (entry != null) {
            // The field is the only reference to the old entry, so its check must be cancelled
            // before the field is overwritten.
            entry.cancelRemoteTask();
        }
        // Captured by the callback, so a result is judged against the entry that started it, not
        // whatever the field holds by then.
        final WebEntry opening = new WebEntry(address);
        entry = opening;
        opening.validFromRemote(new CustomAsyncTask.OnPostExecuteHandler<String>() {
            @Override
            public void onPostExecute(String version) {
                // The version argument is not used; validity is read from the entry the check
                // filled in. Saving only on success keeps a failed address from replacing the last
                // good one.
                if (opening.isValid()) {
                    preferences.saveLast(opening);
                    show(opening);
                } else {
                    Toast.makeText(MainActivity.this, R.string.text_no_server_answer, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void show(WebEntry opened) {
        addressText.setText(opened.getAddress().toString());
        webView.loadUrl(opened.getAddress().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read. A denied or empty result does nothing, and the next
        // download asks again.
        if (requestCode == WebDownloadListener.REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadListener.startDownload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.text_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            PrivacyHelper.showAboutDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the background check so its callback does not touch views of a destroyed activity.
        if (entry != null) {
            entry.cancelRemoteTask();
        }
        super.onDestroy();
    }
}

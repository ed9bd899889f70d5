/*
 * Robolectric tests that drive MainActivity end to end. They build activities with setup(), press
 * dialog buttons, and idle the main looper so posted work runs. Network cases use WebEntryTest's
 * loopback server and waitFor, so an open's background check really runs and its main-thread
 * callback is delivered. Preferences data, such as consent and the last entry, outlives an
 * activity within one test, which tests use by calling start() again to act as a restart.
 */
package com.velrora.ranzhiweb;

import static com.velrora.ranzhiweb.utils.WebEntryTest.address;
import static com.velrora.ranzhiweb.utils.WebEntryTest.startServer;
import static com.velrora.ranzhiweb.utils.WebEntryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrora.ranzhiweb.utils.Preferences;
import com.velrora.ranzhiweb.utils.WebDownloadListener;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        // setup() runs create, start and resume, so the saved-entry reopen and the consent dialog
        // have already happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        // The cast also checks that the app shows the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main looper, such as the dialog's follow-up work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(MainActivity activity) {
        // Null while the WebView has loaded nothing.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static void open(MainActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.address_text)).setText(address);
        // The click only starts the background check; callers wait with waitFor before asserting.
        activity.findViewById(R.id.open_btn).performClick();
    }

    @Test
    public void consentIsAskedUntilAgreed() {
        start();
        // Cancelling leaves consent unanswered, so the next start must show a new consent dialog.
        latestDialog().cancel();
        AlertDialog consent = latestDialog();
        start();
        assertTrue(latestDialog() != consent && latestDialog().isShowing());

        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After agreeing, a restart must not add any shown dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Records System.exit instead of letting it end the test JVM. */
    private static class ExitTrap extends SecurityManager {
        final CountDownLatch exited = new CountDownLatch(1);

        /**
         * Allows every other check, so installing this manager changes nothing but exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Counted before throwing, so the test can see that exit was called even though it is
            // stopped.
            exited.countDown();
            // Throwing stops System.exit from ending the test JVM.
            throw new SecurityException("exit trapped");
        }
    }

    @Test
    public void decliningFromAboutClearsConsentAndEndsTheApp() throws InterruptedException {
        MainActivity activity = start();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_ABOUT);
        // Item 0 of the about list brings up the dialog whose negative button declines consent.
        latestDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
            // Consent is cleared at once, but exit and finish come later, so the test waits up to
            // five seconds on the latch before checking that the activity is finishing.
            assertTrue(new Preferences(activity).needAgreeCurrentPrivacy());
            assertFalse(activity.isFinishing());
            assertTrue(trap.exited.await(5, TimeUnit.SECONDS));
            assertTrue(activity.isFinishing());
        } finally {
            // Restored in finally, so a failed assertion does not leave the trap installed.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void consentButtonsShowServiceAndPrivacyTexts() {
        MainActivity activity = start();
        AlertDialog consent = latestDialog();
        // Both buttons sit on the consent dialog, and each opens a new dialog whose message is the
        // matching text.
        consent.findViewById(R.id.service_file_btn).performClick();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.text_service_content), message.getText().toString());

        consent.findViewById(R.id.privacy_file_btn).performClick();
        message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.text_privacy_content), message.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_ABOUT);
        TextView title = latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // The title is the app name, a space and the build's version name, 1.0 here.
        assertEquals(activity.getString(R.string.app_name) + " 1.0", title.getText().toString());

        // Item 1 starts a VIEW intent for the website; Robolectric records it instead of launching
        // anything.
        latestDialog().getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.app_website), intent.getDataString());
    }

    @Test
    public void openingAServerSavesItAndARestartReopensIt() throws Exception {
        HttpServer server = startServer();
        try {
            MainActivity activity = start();
            open(activity, address(server));
            // Loading happens only after the background check answers, so the test polls until a
            // URL is loaded.
            waitFor(() -> url(activity) != null);
            assertEquals("http://" + address(server), url(activity));
            // The saved entry carries the version the server's getconfig answer gave.
            assertEquals("4.2", new Preferences(activity).load().getVersion());
            // A fresh activity reloads the saved entry without any typing.
            assertEquals("http://" + address(server), url(start()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openingWithoutServerAnswerSavesNothing() throws InterruptedException {
        MainActivity activity = start();
        // Nothing listens on port 1, and an empty address cannot be reached either; both must end
        // in the no-answer toast.
        for (String address : new String[]{"127.0.0.1:1", ""}) {
            // Counted before each open, so the wait looks for a new toast, not an old one.
            int toasts = ShadowToast.shownToastCount();
            open(activity, address);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString(R.string.text_no_server_answer), ShadowToast.getTextOfLatestToast());
        }
        assertNull(new Preferences(activity).load());
        // A failed open neither saves an entry nor loads a page.
        assertNull(url(activity));
    }

    @Test
    public void downloadAsksPermissionThenQueues() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.web_view);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The cookie for the file's URL must reach the queued request as a header.
        CookieManager.getInstance().setCookie("http://127.0.0.1/files/report.pdf", "sid=1");
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/files/report.pdf",
                "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WebDownloadListener.REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode);
        // Without the permission, the first download only asks for it and queues nothing.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // With the rationale flag set, a second download must still make a fresh request and queue
        // nothing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/files/report.pdf",
                "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // Granted in the shadow as well, so any permission check made when the result arrives sees
        // it held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting resumes the waiting download, so exactly one request is queued.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(shadowOf(downloads).getRequest(0));
        // The title comes from the Content-Disposition filename, and the file goes to the public
        // Download folder.
        assertEquals("report.pdf", queued.getTitle());
        assertTrue(queued.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("cookie", "sid=1")));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("User-Agent", "agent")));
        assertEquals(activity.getString(R.string.text_downloading_file), ShadowToast.getTextOfLatestToast());

        // With the permission held, a download without Content-Disposition is queued at once, with
        // no new permission request.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/files/notes.txt",
                "agent", null, "text/plain", 10);
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }
}

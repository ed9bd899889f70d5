/*
 * Builds the app's consent and about dialogs and records the user's privacy answer through
 * Preferences. tryShowPrivacyAgreeDialog checks the stored consent and shows the consent dialog
 * only when it is needed. The agree button records consent, and the decline button clears it and
 * quits the app two seconds later. The about dialog offers the consent dialog, the website and a
 * close action, and the consent dialog's two text buttons open the service and privacy documents
 * as separate dialogs over it.
 */
package com.velrora.ranzhiweb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;

import java.util.Timer;
import java.util.TimerTask;

public class PrivacyHelper {
    public static void showPrivacyAgreeDialog(final Activity context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout is attached only through setView; its buttons are
        // looked up in this view before the dialog is shown.
        View view = inflater.inflate(R.layout.privacy_confirm_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.privacy_confirm_title));
        builder.setView(view);

        Button btnServiceFile;
        Button btnPrivacyFile;

        btnServiceFile = view.findViewById(R.id.service_file_btn);
        btnPrivacyFile = view.findViewById(R.id.privacy_file_btn);

        // Each opens a second dialog on top and leaves the consent dialog open, so the user can
        // still answer afterwards.
        btnServiceFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceFile(context);
            }
        });
        btnPrivacyFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyFile(context);
            }
        });

        // Closing the dialog without either button, for example with back, stores nothing, so
        // tryShowPrivacyAgreeDialog shows it again next time.
        builder.setNegativeButton(R.string.text_not_use, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences preferences = new Preferences(context);
                // Writing an empty value makes needAgreeCurrentPrivacy return true, so consent is
                // asked again on the next check.
                preferences.disagreeCurrentPrivacy();
                preferences.needAgreeCurrentPrivacy();

                // Quit the app shortly after the user declines
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        context.finish();
                        System.exit(0);
                    }
                };

                // The Timer runs the task on its own background thread after 2000 ms, so finish()
                // and System.exit(0) run there while the dialog is dismissed right away.
                Timer timer = new Timer();
                timer.schedule(task, 2000);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.text_agree_privacy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences preferences = new Preferences(context);
                // Stores the current version string, so the dialog stays hidden until the version
                // constant in Preferences changes.
                preferences.agreeCurrentPrivacy();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static void tryShowPrivacyAgreeDialog(Activity activity) {
        Preferences preferences = new Preferences(activity);
        // Returns without showing anything when the stored version already matches the current
        // one.
        if (!preferences.needAgreeCurrentPrivacy()) {
            return;
        }

        showPrivacyAgreeDialog(activity);
    }

    public static void showPrivacyFile(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.privacy_filename);
        builder.setMessage(R.string.text_privacy_content);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static void showServiceFile(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.service_filename);
        builder.setMessage(R.string.text_service_content);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static void openWebsite(Context context) {
        Uri uri = Uri.parse(context.getString(R.string.app_website));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Hands the URL from the app_website string to whichever app handles ACTION_VIEW for it.
        context.startActivity(intent);
    }

    public static void showAboutDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The cast requires the application object to be App, which supplies the version name
        // shown in the title.
        App app = (App) context.getApplicationContext();
        builder.setTitle(context.getString(R.string.app_name) + " " + app.getVersionName());

        String[] items = new String[]{
                context.getString(R.string.privacy_confirm_title),
                context.getString(R.string.text_visit_website),
                context.getString(R.string.text_close)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in items: 0 reopens the consent dialog, 1 opens the
                // website and 2 closes this dialog.
                if (which == 0) {
                    showPrivacyAgreeDialog(context);
                } else if (which == 1) {
                    openWebsite(context);
                } else if (which == 2) {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }
}

/*
 * Static helpers that build and show app dialogs through ExtendedAlertBuilder: an about box, error
 * reports with an optional e-mail action, plain messages, and confirmations with a checkbox. The
 * confirm variants are a chain of overloads that each fill a default and end in
 * showConfirmDialogWithCheckboxAndCancel. The error e-mail button hands a SendReportAction to
 * PrivacyPolicy.showIfNotAgreed; its onConfirm opens a mailto intent built from the report's texts
 * and stack trace.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvilix.gstompercommon.DrawableIds;
import com.jalvilix.gstompercommon.LayoutIds;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;
import app.display.AppSettings;
import app.display.DeviceInfo;
import app.display.IntentUtils;
import app.display.LicenseChecker;
import app.display.PrivacyPolicy;
import app.display.Prefs;
import app.display.TextStreamer;
import app.ui.ConfirmCallback;
import app.util.DateUtils;
import app.util.ExceptionFormatter;

public final class DialogUtils {

    /**
     * Calling cancel() rather than dismiss() also fires any OnCancelListener, which is how the
     * Cancel button in the confirm dialogs reaches cancelCallback.
     */
    public static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };
    /**
     * Does nothing because AlertDialog buttons dismiss the dialog after their listener runs, so a
     * click simply closes it.
     */
    public static final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    /**
     * Also a no-op. showErrorDialog replaces the E-Mail button's click handling after show, and
     * showErrorDialogWithDefault passes this listener as the OK listener.
     */
    public static final DialogInterface.OnClickListener emailListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    public static void showAboutDialog(Context context, String newVersion) {
        Resources resources = context.getResources();
        View view = LayoutInflater.from(context).inflate(LayoutIds.aboutDialog, null);
        ((TextView) view.findViewById(ViewIds.languageText)).setText(AppSettings.languageCode);

        // make links in this text clickable
        ((TextView) view.findViewById(ViewIds.linksText)).setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) view.findViewById(ViewIds.versionText)).setText(resources.getString(StringIds.versionLabel) + " " + LicenseChecker.getVersionName(context));
        ((TextView) view.findViewById(ViewIds.yearText)).setText(resources.getString(StringIds.yearFormat, DateUtils.formatYear(DateUtils.now())));

        TextView changes = (TextView) view.findViewById(ViewIds.changesText);
        // needed for the span to be clickable
        changes.setMovementMethod(LinkMovementMethod.getInstance());
        // The builder adds no buttons, which leaves the default cancelable behavior as the way to
        // close the about box.
        new TextStreamer(changes, newVersion, true).start2();

        new ExtendedAlertBuilder(context)
                .setView(view)
                .show();
    }

    /**
     * exception must be non-null, since its message goes into the text. The dialog is not
     * cancelable, so only its buttons close it. With showIgnore true only OK appears; otherwise an
     * E-Mail button is added.
     */
    public static void showErrorDialog(Context context, String problem, Exception exception, DialogInterface.OnClickListener listener, boolean showIgnore) {
        final String message = "Problem: " + exception.getMessage();
        // This title is never displayed; it becomes the e-mail subject handed to
        // EmailReportListener.
        final String title = DeviceInfo.getAppVersion() + " : Error Report (" + AppSettings.getCurrentSessionId() + ")";
        AlertDialog.Builder builder = new ExtendedAlertBuilder(context)
                .setIcon(DrawableIds.alert)
                .setTitle(problem)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener);
        if (!showIgnore) {
            builder.setNegativeButton("E-Mail", emailListener);
        }

        // Uses create() and show() rather than the builder's show so the alert is at hand.
        // getButton only returns the button after show(), and setting a View.OnClickListener on it
        // replaces the default handling that would dismiss the dialog. A BadTokenException, thrown
        // when the context's window can no longer host a dialog, is swallowed and nothing is
        // shown.
        try {
            final AlertDialog alert = builder.create();
            alert.show();
            if (!showIgnore) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new EmailReportListener(context, title, problem, message, exception, listener, alert));
            }
        } catch (WindowManager.BadTokenException e) {

        }
    }

    /**
     * Passes the no-op emailListener as the OK listener, so OK only closes the dialog.
     */
    public static void showErrorDialogWithDefault(Context context, String problem, Exception exception, boolean showIgnore) {
        showErrorDialog(context, problem, exception, emailListener, showIgnore);
    }

    public static void showMessageDialog(Context context, String title, String message, boolean showIcon) {
        ExtendedAlertBuilder builder = new ExtendedAlertBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (showIcon) {
            builder.setIcon(DrawableIds.alert);
        }
        builder.setPositiveButton(context.getResources().getString(StringIds.ok), okListener)
                .show();
    }

    public static void showGenericErrorDialog(Context context) {
        Resources resources = context.getResources();
        new ExtendedAlertBuilder(context)
                .setIcon(DrawableIds.alert)
                .setTitle(resources.getString(StringIds.genericErrorTitle))
                .setMessage(resources.getString(StringIds.genericErrorMessage))
                .setPositiveButton(resources.getString(StringIds.ok), okListener)
                .show();
    }

    /**
     * Each overload in the chain adds one default: a null confirmCallback, then a null
     * cancelCallback, then showCancel = true.
     */
    public static void showConfirmDialog(Context context, String title, String message, String preferenceKey) {
        showConfirmDialogWithCallback(context, title, message, preferenceKey, null);
    }

    public static void showConfirmDialogWithCallback(Context context, String title, String message, String preferenceKey, ConfirmCallback confirmCallback) {
        showConfirmDialogWithCancel(context, title, message, preferenceKey, confirmCallback, null);
    }

    public static void showConfirmDialogWithCancel(Context context, String title, String message, String preferenceKey, ConfirmCallback confirmCallback, ConfirmCallback cancelCallback) {
        showConfirmDialogWithCheckboxAndCancel(context, title, message, preferenceKey, confirmCallback, cancelCallback, true);
    }

    public static void showConfirmDialogWithCheckbox(Context context, String title, String message, String preferenceKey, ConfirmCallback confirmCallback, boolean showCancel){
        showConfirmDialogWithCheckboxAndCancel(context, title, message, preferenceKey, confirmCallback, null, showCancel);
    }

    public static void showConfirmDialogWithCheckboxAndCancel(Context context, String title, String message, String preferenceKey, ConfirmCallback confirmCallback, ConfirmCallback cancelCallback, boolean showCancel) {
        Resources resources = context.getResources();
        View messageView = LayoutInflater.from(context).inflate(LayoutIds.confirmDialog, null);
        ((TextView) messageView.findViewById(ViewIds.messageText)).setText(message);

        final CheckBox checkBox = (CheckBox) messageView.findViewById(ViewIds.dontShowAgain);
        AlertDialog.Builder builder = new ExtendedAlertBuilder(context)
                .setTitle(title)
                .setView(messageView)
                .setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A checked box stores false under preferenceKey before confirmCallback
                        // runs.
                        if (checkBox.isChecked()) {
                            Prefs.Reader.Writer editor = Prefs.getDefaultPrefs(context).edit();
                            editor.putBoolean(preferenceKey, false);
                            editor.apply();
                        }
                        if (confirmCallback != null) {
                            confirmCallback.onConfirm();
                        }
                    }
                });
        // With no confirmCallback the dialog has OK only, stays cancelable and ignores
        // cancelCallback. With a confirmCallback, a Cancel button appears if showCancel is set or
        // a cancelCallback exists; otherwise the dialog cannot be cancelled. cancelCallback runs
        // from the OnCancelListener, so any cancel, including the Cancel button through
        // cancelListener, reaches it.
        if (confirmCallback != null) {
            if (showCancel || cancelCallback != null) {
                builder.setNegativeButton(resources.getString(StringIds.cancel), cancelListener);
                if (cancelCallback != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelCallback.onConfirm();
                        }
                    });
                }
            } else {
                builder.setCancelable(false);
            }
        }
        builder.show();
    }

    static class EmailReportListener implements View.OnClickListener {

        final Context context;
        final String subject, title, problem;
        final Exception exception;
        final DialogInterface.OnClickListener listener;
        final AlertDialog dialog;

        /**
         * Stores the arguments shifted: subject holds the passed title, title holds the problem
         * and problem holds the message, and SendReportAction reads them in that sense.
         */
        EmailReportListener(Context context, String title, String problem, String subject, Exception exception, DialogInterface.OnClickListener listener, AlertDialog dialog) {
            this.context = context;
            this.subject = title;
            this.title = problem;
            this.problem = subject;
            this.exception = exception;
            this.listener = listener;
            this.dialog = dialog;
        }

        static class SendReportAction implements ConfirmCallback {

            final EmailReportListener outer;

            SendReportAction(EmailReportListener outer) {
                this.outer = outer;
            }

            @Override
            public void onConfirm() {
                try {
                    // The mailto URI goes to AppSettings.buildTag with the subject field, and its
                    // body is the title and problem fields plus the stack trace. Each part is
                    // URI-encoded and joined by encoded CRLF breaks.
                    Intent intent = IntentUtils.createUriIntent(
                            Intent.ACTION_VIEW,
                            Uri.parse("mailto:" + AppSettings.buildTag + "?subject=" + Uri.encode(outer.subject) + "&body=" +
                                    Uri.encode(outer.title) + "%0D%0A" + Uri.encode(outer.problem) +
                                    "%0D%0A%0D%0A" + Uri.encode(ExceptionFormatter.stackTraceToString(outer.exception))));

                    // Order matters: if no app handles the intent, ActivityNotFoundException skips
                    // both the listener call and the dismiss, which leaves the error dialog open.
                    outer.context.startActivity(intent);

                    EmailReportListener owner = outer;
                    owner.listener.onClick(owner.dialog, DialogInterface.BUTTON_NEGATIVE);
                    outer.dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                }
            }
        }

        public void onClick(View view) {
            // Replaces the E-Mail button's default dismissing click; the report is passed as a
            // SendReportAction callback to PrivacyPolicy.showIfNotAgreed.
            PrivacyPolicy.showIfNotAgreed(context, new SendReportAction(this));
        }
    }
}

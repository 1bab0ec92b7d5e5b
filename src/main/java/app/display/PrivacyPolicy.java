package app.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import com.jalvilix.gstompercommon.DrawableIds;
import com.jalvilix.gstompercommon.LayoutIds;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;
import app.ui.ConfirmCallback;
import app.util.DateUtils;
import app.util.DurationFormat;

/**
 * Privacy policy consent. Agreement is stored as a millisecond timestamp in the default
 * preferences.
 */
public final class PrivacyPolicy
{
  /** Agreement expires after 90 days */
  static final long maxAgeMillis = DurationFormat.toMillisFromDays(90.0);
  /** Date of the current privacy policy (18.11.2023); earlier agreements are not valid */
  static final long policyDateMillis = DateUtils.parseGermanDate("18.11.2023").getTime();

  
  /** Display privacy policy if not agreed yet and handle callback once the user agreed. */
  public static void showIfNotAgreed(Context context, ConfirmCallback callback)
  {
    if (isAgreed(context))
    {
      if (callback != null)
        callback.onConfirm();
    }
    else
    {
      Resources resources = context.getResources();
      String title = resources.getString(StringIds.policyTitle);
      int messageFormat = StringIds.policyMessageFormat;
      int cl = StringIds.closeLabel;
      // The close label fills the first placeholder in both the message and the error; the second
      // placeholder differs (privacy label versus terms label).
      String message = resources.getString(messageFormat, resources.getString(cl), resources.getString(StringIds.privacyLabel));
      String checkbox = resources.getString(StringIds.checkboxFormat, resources.getString(cl));
      String errorTitle = resources.getString(StringIds.errorTitle);
      String error = resources.getString(messageFormat, resources.getString(cl), resources.getString(StringIds.termsLabel));
      showDialog(context, title, message, checkbox, errorTitle, error, callback);
    }
  }
  
  /** Has the user agreed to the current privacy policy within the allowed time? */
  static boolean isAgreed(Context context)
  {
    Prefs.Reader prefs = Prefs.getDefaultPrefs(context);
    // read stored stamp if already saved
    long updateMillis = prefs.getLong("privacyPolicyAgreedTimestamp", 0);
    long currentMillis = System.currentTimeMillis();
    // A missing stamp reads as 0 and counts as not agreed. A stamp before policyDateMillis, or one
    // 90 or more days old, is rejected. Example: agreeing 30 days ago gives 30 < 90, so it is
    // still agreed.
    return (updateMillis > 0) && (updateMillis >= policyDateMillis) && ((currentMillis - updateMillis) < maxAgeMillis);
  }
  
  /**
   * Display privacy policy.
   */
  private static void showDialog(final Context context, String title, String message, final String checkboxMessage, final String errorTitle, final String errorMessage,
      final ConfirmCallback confirmListener)
  {
    Resources resources = context.getResources();
    LayoutInflater factory = LayoutInflater.from(context);
    View alertView = factory.inflate(LayoutIds.privacyPolicyView, null);
    
    // displays the message text in the dialog
    final TextView messageText = (TextView)alertView.findViewById(ViewIds.messageText);
    messageText.setText(message);
    final CheckBox checkBox = (CheckBox)alertView.findViewById(ViewIds.checkBox);
    checkBox.setText(checkboxMessage);
    // set up dialog with 3 buttons
    final AlertDialog.Builder builder = new ExtendedAlertBuilder(context).setTitle(title).setView(alertView)
      .setPositiveButton(resources.getString(StringIds.privacyAgreeLabel), DialogUtils.emailListener)
      .setNegativeButton(resources.getString(StringIds.negativeLabel), DialogUtils.cancelListener);
    builder.setNeutralButton(resources.getString(StringIds.closeLabel), DialogUtils.emailListener);
    final AlertDialog dialog = builder.create();
    // show() must come before getButton, because the buttons exist only once the dialog is shown.
    // Replacing the builder's listeners below also stops the automatic dismiss on click.
    dialog.show();
    
    // show the privacy policy text
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        openPolicyLink(context);
      }
    });
    // close dialog if checked otherwise keep open until is checked
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Only a checked box stores the stamp and closes. Otherwise the dialog stays open, because
        // this listener replaced the default one that dismisses.
        if (checkBox.isChecked())
        {
          // remember current timestamp to show this dialog again only after expiration
          Prefs.Reader.Writer prefs = Prefs.getDefaultPrefs(context).edit();
          // The stamp is stored before the callback runs, so isAgreed already returns true inside
          // the callback.
          prefs.putLong("privacyPolicyAgreedTimestamp", System.currentTimeMillis());
          prefs.apply();
          if (confirmListener != null)
            confirmListener.onConfirm();
          dialog.dismiss();
        }
        else
        {
          // show error message and leave privacy dialog open
          final AlertDialog.Builder errorBuilder = new ExtendedAlertBuilder(context).setTitle(errorTitle).setIcon(DrawableIds.errorIcon).setMessage(errorMessage)
            .setPositiveButton(resources.getString(StringIds.positiveLabel), DialogUtils.okListener);
          errorBuilder.show();
        }
      }
    });
  }
  
  
  /** Show the privacy policy text in a dialog. */
  public static void openPolicyLink(Context context)
  {
    Resources resources = context.getResources();
    // AppSettings.userProfile must be set before this is called. The bytes are decoded with the
    // platform default charset.
    DialogUtils.showAboutDialog(context, new String(AppSettings.userProfile.readBytes(resources.getString(StringIds.policyAssetPath))));
  }
}

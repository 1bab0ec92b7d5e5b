/*
 * AlertDialog builder that sizes the dialog window when it is shown and puts message text in a
 * custom layout. On window or resource errors, show returns null instead of throwing. create
 * installs its own OnShowListener, which picks a width from ScreenMetrics and
 * AppSettings.sessionActive and then forwards to any listener given through setOnShowListener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.display.AppSettings;
import app.display.ScreenMetrics;
import com.jalvilix.gstompercommon.LayoutIds;
import com.jalvilix.gstompercommon.ViewIds;

public class ExtendedAlertBuilder extends AlertDialog.Builder {
    /**
     * Kept here rather than on the dialog because create sets its own OnShowListener, which would
     * replace one set directly. It is called last, after the window attributes are applied.
     */
    DialogInterface.OnShowListener onShowListener;

    public ExtendedAlertBuilder(Context context) {
        super(context);
    }

    public ExtendedAlertBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
        return this;
    }

    public ExtendedAlertBuilder setTitleWithIcon(String title, Drawable icon) {
        final View customTitle = LayoutInflater.from(getContext()).inflate(LayoutIds.dialogTitle, null);
        ((TextView) customTitle.findViewById(ViewIds.titleText)).setText(title);
        if (icon != null) {
            ImageView iconView = customTitle.findViewById(ViewIds.titleIcon);
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        // Builder setters return the builder itself, so the cast back to this class holds.
        return (ExtendedAlertBuilder) super.setCustomTitle(customTitle);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                boolean fullscreen = AppSettings.sessionActive;
                Dialog dialog2 = (Dialog) dialog;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog2.getWindow().getAttributes());

                // During a session the width is a share of the short side, stepped by diagonal
                // size. For example, 8.0 inches with shortSide 1200 gives (int) (8.75 * 1200) / 10
                // = 1050. At 6.5 inches or less, -1 makes the window match its parent.
                if (fullscreen) {
                    int nav = ScreenMetrics.shortSide;
                    float size = ScreenMetrics.diagonalInches;
                    if (size > 8.5f) {
                        params.width = 8 * nav / 10;
                    } else {
                        if (size > 7.5f) {
                            params.width = (int) (8.75f * nav) / 10;
                        } else {
                            if (size > 6.5f) {
                                params.width = (int) (9.5f * nav) / 10;
                            } else {
                                params.width = -1;
                            }
                        }
                    }
                } else {
                    // Otherwise the long side is used, at 60 to 90 percent. For example, 7.0
                    // inches with longSide 2000 gives 1400, and 5.5 inches or less matches the
                    // parent.
                    int nav = ScreenMetrics.longSide;
                    float size = ScreenMetrics.diagonalInches;
                    if (size > 8.7f) {
                        params.width = 6 * nav / 10;
                    } else {
                        if (size > 7.8f) {
                            params.width = (int) (6.5f * nav) / 10;
                        } else {
                            if (size > 6.9f) {
                                params.width = 7 * nav / 10;
                            } else {
                                if (size > 6f) {
                                    params.width = 8 * nav / 10;
                                } else {
                                    if (size > 5.5f) {
                                        params.width = 9 * nav / 10;
                                    } else {
                                        params.width = -1;
                                    }
                                }
                            }
                        }
                    }
                }

                // From API 30 on, a dialog outside a session is laid out ignoring all system inset
                // types.
                if (!fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    params.setFitInsetsTypes(0);
                }
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                dialog2.getWindow().setAttributes(params);

                if (onShowListener != null) {
                    onShowListener.onShow(dialog);
                }
            }
        });
        return dialog;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return super.setMessage(getContext().getResources().getString(messageId));
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = null;
        try {
            dialog = super.show();
        } catch (WindowManager.BadTokenException e) {
        } catch (Resources.NotFoundException e) {
        }
        return dialog;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        // The message is placed through setView, so a later setView replaces it and the two cannot
        // be combined on one builder.
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.dialogMessage, null);
        ((TextView) view.findViewById(ViewIds.messageText)).setText(message);
        return super.setView(view);
    }
}

package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import app.dialog.DialogUtils;
import app.display.Prefs;
import app.display.StorageUtils;
import app.fileio.SampleFileHelper;
import app.ui.ConfirmCallback;

/**
 * Utility class for Isolated Storage migration and Shared Storage confirmations.
 */
public final class IsolatedStorageUtils {

    /**
     * Records whether isolated storage is used on this start and reports whether
     * the switch to isolated storage has been recorded.
     *
     * @param activity The activity context
     * @param platformVersion Must be greater than 1 for a new switch to be recorded
     * @return true if the switch is recorded, false otherwise
     */
    public static boolean migrateToIsolatedStorage(BaseActivity activity, int platformVersion) {
        // Any exception inside, including one from reading prefs, makes the method return false.
        try {
            Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

            // Once recorded, this returns true regardless of the current storage era or
            // platformVersion.
            if (prefs.getBoolean("switchedToIsolatedStorage", false)) {
                return true; // Already migrated
            }

            boolean usedIsolatedStorage = prefs.getBoolean("usedIsolatedStorageOnLastStart", false);
            boolean isIsolatedStorage = StorageUtils.isScopedStorageEra;

            // The last-start flag is written on every call before the switch is decided, so the
            // check below compares the previous start with this one. Example: previous false, now
            // true, platformVersion 2 records the switch, and the next call returns at the early
            // exit. If platformVersion is 1 on the start where the era changes, later starts see
            // true as the previous value and never record the switch.
            Prefs.Reader.Writer editor = prefs.edit();
            editor.putBoolean("usedIsolatedStorageOnLastStart", isIsolatedStorage);
            editor.apply();

            if (!usedIsolatedStorage && isIsolatedStorage && platformVersion > 1) {
                // Reuses the same editor, and the second apply commits the switch flag.
                editor.putBoolean("switchedToIsolatedStorage", true);
                editor.apply();
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Checks if the activity has switched to isolated storage.
     *
     * @param activity The activity context
     * @return true if using isolated storage
     */
    public static boolean isSwitchedToIsolatedStorage(BaseActivity activity) {
        // Outside the scoped storage era this returns false even if the preference was stored as
        // true.
        if (!StorageUtils.isScopedStorageEra) {
            return false;
        }
        try {
            Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);
            return prefs.getBoolean("switchedToIsolatedStorage", false);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Checks if the "show isolated storage confirmation" preference is enabled.
     *
     * @param activity The activity context
     * @return true if confirmation should be shown
     */
    public static boolean shouldShowSaveIsolatedConfirm(BaseActivity activity) {
        // Unlike isSwitchedToIsolatedStorage, there is no try here, so a failure reading prefs
        // reaches the caller.
        if (!StorageUtils.isScopedStorageEra) {
            return false;
        }
        Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);
        return prefs.getBoolean("showSaveIsolatedStorageConfirm", true);
    }

    /**
     * Checks if a shared storage confirmation should be shown for a specific action.
     *
     * @param activity The activity context
     * @param actionType Action type selecting the preference key (0, 1 or 2)
     * @return true if confirmation should be shown
     */
    public static boolean shouldShowSharedStorageConfirm(BaseActivity activity, int actionType) {
        if (!StorageUtils.isScopedStorageEra) {
            return false;
        }
        Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);
        // An actionType outside 0 to 2 gives a null key.
        String prefKey = getSharedStorageConfirmKey(actionType);
        return prefs.getBoolean(prefKey, true);
    }

    /**
     * showLoadDialogFull passes these same keys to DialogUtils, so the dialog and
     * shouldShowSharedStorageConfirm use one preference per action.
     */
    private static String getSharedStorageConfirmKey(int actionType) {
        switch (actionType) {
            case 0:
                return "showLoadSharedStorageConfirm";
            case 1:
                return "showLoadSmpSharedStorageConfirm";
            case 2:
                return "showImpSharedStorageConfirm";
            default:
                return null;
        }
    }

    /**
     * Shows the shared storage confirmation.
     */
    public static void showLoadDialog(BaseActivity activity, int slot, int actionType, ConfirmCallback callback) {
        showLoadDialogFull(activity, slot, null, null, actionType, callback);
    }

    /**
     * Shows the shared storage confirmation with file name.
     */
    public static void showLoadDialogWithName(BaseActivity activity, int slot, String fileName, int actionType, ConfirmCallback callback) {
        showLoadDialogFull(activity, slot, fileName, null, actionType, callback);
    }

    /**
     * Shows the shared storage confirmation with file name and description.
     */
    public static void showLoadDialogFull(BaseActivity activity, int slot, String fileName, String description, int actionType, ConfirmCallback callback) {
        Resources res = activity.getResources();

        String slotName = SampleFileHelper.getFolderDisplayName(slot);
        // A null fileName appears as an empty string in the title. The description is appended
        // only when it is non-null.
        String safeName = fileName != null ? fileName : "";
        String title = res.getString(StringIds.copyTitleFormat, slotName, safeName);
        if (description != null) {
            title += " " + description;
        }

        String action1, action2;
        // Case 1 names the app's folder as its second part. Any unknown actionType returns without
        // showing a dialog, so the callback is never called.
        switch (actionType) {
            case 0:
                action1 = res.getString(StringIds.copyPrefix) + res.getString(StringIds.copySuffix);
                action2 = res.getString(StringIds.copyToFormat, res.getString(StringIds.copyDestLabel));
                break;
            case 1:
                action1 = res.getString(StringIds.copyPrefix) + res.getString(StringIds.copySuffix);
                action2 = SampleFileHelper.getFolderPath(slot);
                break;
            case 2:
                action1 = res.getString(StringIds.copyAllLabel);
                action2 = res.getString(StringIds.copyToFormat, res.getString(StringIds.copyDestLabel));
                break;
            default:
                return;
        }

        String message = res.getString(StringIds.copyOptionsFormat, action1, action2);
        String prefKey = getSharedStorageConfirmKey(actionType);

        DialogUtils.showConfirmDialogWithCallback(activity, title, message, prefKey, callback);
    }

    /**
     * Shows the isolated storage save confirmation.
     */
    public static void showSaveDialog(BaseActivity activity, int slot, ConfirmCallback callback) {
        showSaveDialogFull(activity, slot, null, null, callback);
    }

    /**
     * Shows the isolated storage save confirmation with file name.
     */
    public static void showSaveDialogWithName(BaseActivity activity, int slot, String fileName, ConfirmCallback callback) {
        showSaveDialogFull(activity, slot, fileName, null, callback);
    }

    /**
     * Shows the isolated storage save confirmation with file name and description.
     */
    public static void showSaveDialogFull(BaseActivity activity, int slot, String fileName, String description, ConfirmCallback callback) {
        Resources res = activity.getResources();

        String slotName = SampleFileHelper.getFolderDisplayName(slot);
        String safeName = fileName != null ? fileName : "";
        String title = res.getString(StringIds.saveTitleFormat, slotName, safeName);
        if (description != null) {
            title += " " + description;
        }

        String action = res.getString(StringIds.saveLabel);
        String description2 = res.getString(StringIds.saveHint);

        String message = res.getString(StringIds.copyOptionsFormat, action, description2);

        // The key must match the one read in shouldShowSaveIsolatedConfirm.
        DialogUtils.showConfirmDialogWithCallback(activity, title, message, "showSaveIsolatedStorageConfirm", callback);
    }

}

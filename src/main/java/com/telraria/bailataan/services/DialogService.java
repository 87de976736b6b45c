/*
 * Builds and shows the app's localized alert dialogs on an OriginActivity: an offline notice, a
 * new-version prompt and a load-error retry. Each show method returns early when the activity is
 * null or finishing, or when its own dialog field is still set, so at most one dialog of each kind
 * is open. The connection and load-error dialogs clear their field on dismiss, so they can be
 * shown again. The new-version dialog keeps its field and cannot be cancelled, so it appears at
 * most once per DialogService.
 */
package com.telraria.bailataan.services;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telraria.bailataan.OriginActivity;
import com.telraria.bailataan.OriginApplication;
import com.telraria.bailataan.R;
import com.telraria.bailataan.models.OfflineStudentCard;
import com.telraria.bailataan.utilities.Helpers;

public class DialogService {

    /**
     * Every dialog is built against this activity, and a null value turns every method into a
     * no-op.
     */
    private final OriginActivity mOriginActivity;
    /**
     * Non-null while the offline dialog exists; its dismiss listener resets it to null.
     */
    private AlertDialog mConnectionAlert;
    private AlertDialog mLoadErrorAlert;
    /**
     * Never reset once assigned, which limits the new-version prompt to one showing per instance.
     */
    private AlertDialog mNewVersionAlert;

    public DialogService(OriginActivity originActivity)
    {
        mOriginActivity = originActivity;
    }

    public void showConnectionAlert(String locale, OfflineStudentCard offlineStudentCard, DialogInterface.OnClickListener onClickListener)
    {
        if (mOriginActivity == null || mOriginActivity.isFinishing() || mConnectionAlert != null) {
            return;
        }
        // Clearing the field on dismiss lets a later offline event open a fresh dialog.
        DialogInterface.OnDismissListener onDismissListener = (dialog) -> mConnectionAlert = null;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mOriginActivity);
        // Without a cached card, the caller's listener is bound to the OK button. With a card, the
        // listener moves to the show-card button and OK only dismisses the dialog.
        if (offlineStudentCard == null) {
            alertDialog
                .setTitle(OriginApplication.getString(locale, R.string.generalOffline))
                .setMessage(OriginApplication.getString(locale, R.string.errorOffline))
                .setPositiveButton(OriginApplication.getString(locale, R.string.generalOk), onClickListener);
        } else {
            // Whole hours until the card's validity date, truncated toward zero by long division.
            // For example, 5,400,000 ms left gives 1. An expired card gives zero or a negative
            // number.
            long remainingHours = (offlineStudentCard.studentCardHash.dateValidUntil.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000);
            alertDialog
                .setTitle(OriginApplication.getString(locale, R.string.generalOffline))
                .setMessage(Helpers.format(OriginApplication.getString(locale, R.string.errorOfflineStudentCard), remainingHours))
                .setNegativeButton(OriginApplication.getString(locale, R.string.studentCardOfflineShow), onClickListener)
                .setPositiveButton(OriginApplication.getString(locale, R.string.generalOk), null);
        }
        alertDialog.setOnDismissListener(onDismissListener);
        mConnectionAlert = alertDialog.create();
        mConnectionAlert.show();
    }

    public void hideConnectionAlert()
    {
        if (mOriginActivity == null || mOriginActivity.isFinishing()) {
            return;
        }
        // Dismissing fires the listener set at show time, which nulls mConnectionAlert.
        if (mConnectionAlert != null) {
            mConnectionAlert.dismiss();
        }
    }

    public void showNewVersionAlert(String locale, String message, DialogInterface.OnClickListener onClickListener)
    {
        if (mOriginActivity == null || mOriginActivity.isFinishing() || mNewVersionAlert != null) {
            return;
        }
        // Falls back to the text without a version when message holds no number such as "2.4.1".
        String version = Helpers.extractVersion(message);
        String applicationName = OriginApplication.getString(locale, R.string.appName);
        String title = OriginApplication.getString(locale, R.string.newVersionTitle);
        String positiveButton = OriginApplication.getString(locale, R.string.newVersionAction);
        String newVersionContent = version != null
            ? Helpers.format(OriginApplication.getString(locale, R.string.newVersionContentWithVersion), applicationName, version)
            : Helpers.format(OriginApplication.getString(locale, R.string.newVersionContentWithoutVersion), applicationName);
        // setCancelable(false) blocks closing by back press or an outside tap, so only the
        // positive button's handler moves the user on.
        mNewVersionAlert = new AlertDialog.Builder(mOriginActivity)
            .setTitle(title)
            .setMessage(newVersionContent)
            .setPositiveButton(positiveButton, onClickListener)
            .setCancelable(false)
            .create();
        mNewVersionAlert.show();
    }

    public void showLoadErrorAlert(String locale, DialogInterface.OnClickListener onClickListener)
    {
        if (mOriginActivity == null || mOriginActivity.isFinishing() || mLoadErrorAlert != null) {
            return;
        }

        String title = OriginApplication.getString(locale, R.string.generalError);
        String message = OriginApplication.getString(locale, R.string.errorFatal);
        String positiveButton = OriginApplication.getString(locale, R.string.generalRetry);
        DialogInterface.OnDismissListener onDismissListener = (dialog) -> mLoadErrorAlert = null;
        mLoadErrorAlert = new AlertDialog.Builder(mOriginActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButton, onClickListener)
            .setCancelable(false)
            .setOnDismissListener(onDismissListener)
            .create();
        mLoadErrorAlert.show();
    }
}

/*
 * Shows three kinds of alert dialog over an OriginActivity: connection lost, new version
 * available, and load error. Each alert is kept in a field, so only one of each kind exists at a
 * time. Every show call returns early when the activity is missing or finishing. The connection
 * and load-error alerts clear their field on dismiss so they can appear again. The new-version
 * alert never clears its field, so calls after the first do nothing. All text is localized through
 * OriginApplication.getString with the locale the caller passes in.
 */
package com.telraria.bailataan;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class DialogService {
    private final OriginActivity mOriginActivity;
    private AlertDialog mConnectionAlert;
    private AlertDialog mNewVersionAlert;
    private AlertDialog mLoadErrorAlert;

    DialogService(OriginActivity originActivity) {
        mOriginActivity = originActivity;
    }

    void showConnectionAlert(String locale, OfflineStudentCard offlineStudentCard, DialogInterface.OnClickListener onShowOfflineStudentCardClickEventListener) {
        if (mOriginActivity == null || mOriginActivity.isFinishing()) {
            return;
        }

        // Prevents stacking duplicate connection alerts while one is still open.
        if (mConnectionAlert != null) {
            return;
        }

        // Clearing the field on dismiss is what lets a later call build a fresh alert.
        // hideConnectionAlert also relies on this, because it only calls dismiss.
        final DialogInterface.OnDismissListener onDismissConnectionAlert = dialog -> mConnectionAlert = null;

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mOriginActivity);

        // Without a cached card, the alert shows a plain offline message with an OK button. With a
        // card, the message includes the remaining hours and an extra button that shows the card.
        if (offlineStudentCard == null) {
            alertDialogBuilder
                .setTitle(OriginApplication.getString(locale, R.string.generalOffline))
                .setMessage(OriginApplication.getString(locale, R.string.errorOffline))
                .setPositiveButton(OriginApplication.getString(locale, R.string.generalOk), null);
        }
        else {
            // Integer division turns milliseconds into whole hours, truncating: 5,400,000 ms left
            // gives 1. A card that is already past its validity gives zero or a negative number.
            final long offlineStudentCardHoursLeft = (offlineStudentCard.studentCardHash.dateValidUntil.getTime() - System.currentTimeMillis()) / 3600000;

            alertDialogBuilder
                .setTitle(OriginApplication.getString(locale, R.string.generalOffline))
                .setMessage(Helpers.format(OriginApplication.getString(locale, R.string.errorOfflineStudentCard), offlineStudentCardHoursLeft))
                .setNegativeButton(OriginApplication.getString(locale, R.string.studentCardOfflineShow), onShowOfflineStudentCardClickEventListener)
                .setPositiveButton(OriginApplication.getString(locale, R.string.generalOk), null);
        }

        alertDialogBuilder.setOnDismissListener(onDismissConnectionAlert);

        mConnectionAlert = alertDialogBuilder.create();

        mConnectionAlert.show();
    }

    /**
     * Only dismisses the alert; the field is reset by the dismiss listener attached in
     * showConnectionAlert.
     */
    void hideConnectionAlert() {
        if (mOriginActivity == null || mOriginActivity.isFinishing()) {
            return;
        }

        if (mConnectionAlert == null) {
            return;
        }

        mConnectionAlert.dismiss();
    }

    void showNewVersionAlert(String locale, String message, DialogInterface.OnClickListener onStartApplicationAsActivityEventListener) {
        if (mOriginActivity == null || mOriginActivity.isFinishing()) {
            return;
        }

        if (mNewVersionAlert != null) {
            return;
        }

        // Returns null when the message contains no digit, which selects the message text without
        // a version below.
        String version = Helpers.extractVersion(message);

        String applicationName = OriginApplication.getString(locale, R.string.appName);
        String dialogTitle = OriginApplication.getString(locale, R.string.newVersionTitle);
        String dialogAction = OriginApplication.getString(locale, R.string.newVersionAction);
        // For example, a message containing "2.4.1" produces the with-version text, with the app
        // name as argument 0 and "2.4.1" as argument 1.
        String dialogMessage = version != null
            ? Helpers.format(OriginApplication.getString(locale, R.string.newVersionContentWithVersion), applicationName, version)
            : Helpers.format(OriginApplication.getString(locale, R.string.newVersionContentWithoutVersion), applicationName);

        // Not cancelable, so back presses and outside taps cannot close it; only the action button
        // does. No dismiss listener is set, so the field stays non-null.
        mNewVersionAlert = new AlertDialog.Builder(mOriginActivity)
            .setTitle(dialogTitle)
            .setMessage(dialogMessage)
            .setPositiveButton(dialogAction, onStartApplicationAsActivityEventListener)
            .setCancelable(false)
            .create();

        mNewVersionAlert.show();
    }

    void showLoadErrorAlert(String locale, DialogInterface.OnClickListener onLoadApplicationAsActivityEventListener) {
        if (mOriginActivity == null || mOriginActivity.isFinishing()) {
            return;
        }

        if (mLoadErrorAlert != null) {
            return;
        }

        String dialogTitle = OriginApplication.getString(locale, R.string.generalError);
        String dialogAction = OriginApplication.getString(locale, R.string.generalRetry);
        String dialogMessage = OriginApplication.getString(locale, R.string.errorFatal);

        final DialogInterface.OnDismissListener onDismissLoadErrorAlert = dialog -> mLoadErrorAlert = null;

        // Also not cancelable. Unlike the new-version alert, it clears its field on dismiss, so a
        // failed retry can show the alert again.
        mLoadErrorAlert = new AlertDialog.Builder(mOriginActivity)
            .setTitle(dialogTitle)
            .setMessage(dialogMessage)
            .setPositiveButton(dialogAction, onLoadApplicationAsActivityEventListener)
            .setCancelable(false)
            .setOnDismissListener(onDismissLoadErrorAlert)
            .create();

        mLoadErrorAlert.show();
    }
}

/*
 * Shows the Play in-app review flow, limited in production to once per 30 days by a timestamp kept
 * in shared preferences. The timestamp is written before the flow is requested, so a failed or
 * unshown request still counts toward the limit.
 */
package com.telraria.bailataan.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.configuration.Enumerations;
import com.telraria.bailataan.utilities.Helpers;

public class ReviewService {

    private static final long REVIEW_THROTTLE_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000; // 30 days

    private ReviewService() {
        // Prevent instantiation of the service
    }

    public static void requestReview(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.SharedPreferences.NAME, Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        // Defaults to 0 on first use, so the elapsed time exceeds the interval and the prompt
        // proceeds.
        long lastReviewPrompt = sharedPreferences.getLong(Constants.SharedPreferences.LAST_REVIEW_PROMPT, 0);

        // Discard if last prompt was not minimum time ago
        if (Constants.applicationMode == Enumerations.ApplicationMode.PRODUCTION && (currentTime - lastReviewPrompt) < REVIEW_THROTTLE_INTERVAL_MS) {
            return;
        }

        // Record the prompt before requesting the review flow
        sharedPreferences.edit().putLong(Constants.SharedPreferences.LAST_REVIEW_PROMPT, currentTime).apply();

        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Launches only when the request succeeded. The launch result is not observed, and
                // Play itself may choose not to show the dialog.
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                Helpers.log(Constants.Log.Tag.APPLICATION, "ReviewService.requestReview(), could not start review flow: " + task.getException());
            }
        });
    }
}

package com.telraria.bailataan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineStartShowsLoadingViewAndLoadsRoot() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container_loading).getVisibility());
    }

    @Test
    public void offlineStartShowsConnectionAlert() throws Exception {
        TestApp.prepare(false);
        OriginActivity activity = TestApp.launch(null).get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}

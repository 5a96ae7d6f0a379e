/*
 * Drives the settings button's resolution dialog, the about dialog and the overlay and app
 * settings buttons, and calls the private applySize and chooseSize through reflection. A picked
 * size must restart the preview at that size and be saved in the endoscope preferences as
 * WIDTHxHEIGHT. A refused size, or a pick made while recording, must leave the size, the status
 * and the preferences as they were.
 */
package ru.zalralio.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.serenegiant.usb.Size;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The resolution dialog, the about dialog and the two settings buttons. */
public class SettingsTest extends AppTest {

    @Test
    public void resolutionDialogListsTheSizesAndAPickIsTakenNowAndNextTime() throws Exception {
        startPreviewing();
        click(R.id.btnSettings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount());
        assertEquals("640 × 480", list.getItemAtPosition(0));
        assertEquals("1280 × 720", list.getItemAtPosition(1));
        assertEquals("1920 × 1080", list.getItemAtPosition(2));
        // The checked row is index 1, the current 1280×720.
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(2);
        MainLoop.until(() -> text(R.id.status).getText().toString().matches("1920×1080 · [1-9]\\d* fps"), 10000);
        // The preference uses a plain x, unlike the × in the list and the status.
        assertEquals("1920x1080", prefs().getString("size", null));

        leave();
        controller.destroy();
        // Waits for the old frame thread to end before a second start opens the camera again.
        MainLoop.until(() -> !running("uvc-frames"), 5000);
        // The fresh activity from start must still show 1920×1080, the size saved above.
        start();
        waitLive();
        assertTrue(text(R.id.status).getText().toString().startsWith("1920×1080 · "));
    }

    @Test
    public void aRefusedSizeOrARecordingKeepsTheSize() throws Exception {
        startPreviewing();
        Method applySize = MainActivity.class.getDeclaredMethod("applySize", Size.class);
        applySize.setAccessible(true);
        // 800×600 is not among the camera's sizes: the app answers with a toast, and the frame
        // thread runs again with currentSize still 1280 wide.
        applySize.invoke(app, new Size(800, 600));
        waitToast("Разрешение недоступно");
        MainLoop.until(() -> running("uvc-frames"), 5000);
        assertEquals(1280, ((Size) field("currentSize")).width);

        click(R.id.btnRec);
        click(R.id.btnSettings);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Gives a pick made during recording time to act, so an unchanged size, status and
        // preference show that it was ignored.
        MainLoop.runFor(300);
        assertEquals(1280, ((Size) field("currentSize")).width);
        assertTrue(text(R.id.status).getText().toString().startsWith("1280×720 · "));
        assertNull(prefs().getString("size", null));
        // Stops the recording so the test ends with the video saved.
        click(R.id.btnRec);
        waitToast("Видео сохранено ✓");
    }

    @Test
    public void withoutCameraTheDialogSaysSo() throws Exception {
        start();
        click(R.id.btnSettings);
        waitToast("Камера не подключена");
    }

    @Test
    public void aboutOpensFromTheResolutionDialog() throws Exception {
        startPreviewing();
        click(R.id.btnSettings);
        AlertDialog sizes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        sizes.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MainLoop.runFor(50);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(sizes, about);
        assertEquals("Эндоскоп", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("Pictures/Endoscope и Movies/Endoscope"));
    }

    @Test
    public void overlayAndAppSettingsButtonsOpenTheirScreens() throws Exception {
        start();
        Uri thisPackage = Uri.fromParts("package", "ru.zalralio.endoscope", null);
        click(R.id.btnOverlay);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Both screens are opened for this package's URI.
        assertEquals(thisPackage, overlay.getData());
        click(R.id.btnOpenSettings);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(thisPackage, details.getData());
    }

    @Test
    public void aNewCameraTakesTheSavedSizeElseTheLargestUpTo720pElseTheSmallest() throws Exception {
        start();
        Method chooseSize = MainActivity.class.getDeclaredMethod("chooseSize", List.class);
        chooseSize.setAccessible(true);
        List<Size> camera = Arrays.asList(new Size(640, 480), new Size(1920, 1080), new Size(1280, 720));
        // With no saved size, 1280×720 is taken as the largest not above 720p, whatever the list
        // order.
        assertEquals(1280, ((Size) chooseSize.invoke(app, camera)).width);
        List<Size> large = Arrays.asList(new Size(2560, 1440), new Size(1920, 1080), new Size(3840, 2160));
        // All three sizes exceed 720p, so the smallest, 1920×1080, is taken.
        assertEquals(1920, ((Size) chooseSize.invoke(app, large)).width);
        // commit writes at once, so the next chooseSize call sees the saved size.
        prefs().edit().putString("size", "1920x1080").commit();
        // The saved 1920x1080 is in the list and wins over the 720p rule.
        assertEquals(1920, ((Size) chooseSize.invoke(app, camera)).width);
    }

    private SharedPreferences prefs() {
        // The same preferences file the app writes, as the size assertions show.
        return app.getSharedPreferences("endoscope", android.content.Context.MODE_PRIVATE);
    }
}

/*
 * Drives the plugin activity under Robolectric through toasts, vibration, saving a picture,
 * opening a store listing, sharing to Instagram, email and a plain share. Each test builds a
 * resumed activity, optionally registers a recording callback through init, and calls one public
 * method. It then plays Android's part: it answers the storage permission request with
 * UnityHost.answerPermission and returns from started activities. Checks read the recorded
 * callbacks and Robolectric's record of started intents, broadcasts, toasts and MediaStore
 * inserts.
 */
package com.torsatix.game.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs that need no billing, through the activity as Android and the example host start it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUnitySAPluginActivityTest {

    /**
     * Each callback is recorded as code, a space, then data. An empty data string leaves a
     * trailing space, so a lone 10000 reads as "[10000 ]".
     */
    private final List<String> results = new ArrayList<>();
    private ActivityController<AndroidUnitySAPluginActivity> controller;
    private AndroidUnitySAPluginActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume, so the activity is already resumed before any test
        // calls into it.
        controller = Robolectric.buildActivity(AndroidUnitySAPluginActivity.class).setup();
        activity = controller.get();
    }

    private void init() {
        // An empty pay key is passed because these jobs need no billing. The msg argument is not
        // recorded.
        activity.init("", (code, msg, data) -> results.add(code + " " + data));
    }

    /**
     * A real 4 by 3 PNG, so the activity can decode it. PluginUtilsTest reuses it as picture
     * input.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Asserts that storage access was asked for with requestCode, then grants it. */
    private void grantAsked(int requestCode) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only peeks at the permission dialog's intent, leaving it in the queue for
        // answerPermission to consume when it delivers the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        UnityHost.answerPermission(activity, true);
    }

    private Intent chooserTarget(String title) {
        // Consumes the next started activity. That activity must be a chooser titled with title,
        // and the method returns the intent the chooser wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void appStartsUnderTheMultiDexApplicationAndTakesTheVibrator() {
        assertTrue(activity.getApplication() instanceof UnityMulitDexApplication);
        assertNotNull(activity.vibrator);
    }

    @Test
    public void toastShowsTheText() {
        activity.toast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrateOnceForTheGivenLength() {
        activity.vibrate(300, 128);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Only the 300 ms length is asserted here.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    @Config(sdk = 28)
    public void savePictureAsksForStorageThenWritesScansAndDeletes() {
        init();
        activity.savePictureToGallery(png(), "shots", "a.png");
        // Nothing is reported while the permission request is still pending; the save goes on only
        // after the grant.
        assertTrue(results.isEmpty());
        grantAsked(60000);
        assertEquals("[10000 ]", results.toString());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The file name is the folder name, an underscore, then the given name, so shots and a.png
        // give shots_a.png.
        assertTrue(scan.getData().getPath().endsWith("/shots/shots_a.png"));
        // The file no longer exists after the scan broadcast, while a MediaStore insert titled
        // with the same name is recorded.
        assertFalse(new File(scan.getData().getPath()).exists());
        assertEquals("shots_a.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get("title"));
    }

    @Test
    @Config(sdk = 28)
    public void savePictureThatCannotBeWrittenIsReportedAsFailedWithoutScan() {
        init();
        // The path missing/shots can't be written. After the grant, the call reports 10006 and
        // neither broadcasts a scan nor inserts a row.
        activity.savePictureToGallery(png(), "missing/shots", "a.png");
        grantAsked(60000);
        assertEquals("[10006 ]", results.toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void deniedStorageIsReportedAsSavePicFailedForEveryCall() {
        init();
        activity.savePictureToGallery(png(), "shots", "a.png");
        // Each denial answers the request just made, so each call reports 10006 on its own.
        // answerPermission also consumes the dialog's intent, which leaves nothing else started.
        UnityHost.answerPermission(activity, false);
        activity.share(png(), "Title", "Body");
        UnityHost.answerPermission(activity, false);
        assertEquals("[10006 , 10006 ]", results.toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void storeListingOpensInThePlayStoreForResult() {
        // The third argument becomes the request code of the started listing.
        activity.openGoogleMarket("com.example.game", "com.android.vending", 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals("com.android.vending", started.intent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", started.intent.getDataString());
    }

    @Test
    public void storeListingFallsBackToAnyBrowserWithoutThePlayStore() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With checkActivities on, only intents with a matching activity can start. The Play Store
        // is not registered, so the listing goes out without a package and resolves to the
        // browser's https filter.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openGoogleMarket("com.example.game", "com.android.vending", 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertNull(started.intent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", started.intent.getDataString());
    }

    @Test
    public void instagramInstalledGetsTheImageAndReportsOpenedOnReturn() {
        // Instagram's package must look installed before the call for the share to target it.
        UnityHost.markInstalled("com.instagram.android");
        init();
        activity.shareToInstagram(png());
        // Instagram sharing asks for storage with 60003, then starts the share itself with 60004.
        grantAsked(60003);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(60004, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("com.instagram.android", started.intent.getPackage());
        assertEquals("image/*", started.intent.getType());
        assertTrue(started.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/media/"));
        // Even a cancelled return is reported as InstgramOpened under code 10005.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[10005 InstgramOpened]", results.toString());
    }

    @Test
    public void instagramMissingOpensItsStoreListingAndReportsOpenedOnReturn() {
        // Storage is granted up front, so no request is raised and the listing starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        init();
        activity.shareToInstagram(png());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(60004, started.requestCode);
        assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", started.intent.getDataString());
        // With Instagram missing, the return from the listing is reported the same way as the
        // return from the share.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("[10005 InstgramOpened]", results.toString());
    }

    @Test
    public void emailWithAnImageAsksForStorageThenOpensAMailChooser() {
        init();
        activity.sendEmail("a@b.c", "Hi", "Body", png());
        // Email asks for storage with 60001 and, once it is granted, wraps the mail in a chooser.
        grantAsked(60001);
        Intent mail = chooserTarget("Choose Email Client");
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emailWithoutAnImageCarriesNoStream() {
        // Storage is granted and init is not called, so only the started intent is checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.sendEmail("a@b.c", "Hi", "Body", null);
        assertFalse(chooserTarget("Choose Email Client").hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareWithoutAnImageAsksForStorageThenSharesPlainText() {
        init();
        // An empty byte array counts as no image, yet storage is still asked for, with 60002.
        activity.share(new byte[0], "Title", "Body");
        grantAsked(60002);
        Intent share = chooserTarget("Title");
        assertEquals("text/plain", share.getType());
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithAnImageSendsTheTextAsSmsBody() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.share(png(), "Title", "Body");
        Intent share = chooserTarget("Title");
        assertEquals("image/*", share.getType());
        // With an image, the text goes in sms_body rather than EXTRA_TEXT.
        assertEquals("Body", share.getStringExtra("sms_body"));
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onResumeIsReportedOnlyAfterInit() {
        // Before init there is no callback, so a resume reports nothing.
        controller.pause().resume();
        assertTrue(results.isEmpty());
        init();
        controller.pause().resume();
        // Idling runs anything posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[10004 ]", results.toString());
    }
}

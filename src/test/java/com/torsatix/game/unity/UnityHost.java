/*
 * Runs one plugin call the way Unity would, reading it from system properties, and prints what the
 * activity did in reply. run splits the call into words, installs PlayBillingStandIn and any
 * listed apps, sets up the activity and calls init with a printing callback. It then invokes the
 * named public method by reflection and answers the latest permission request. Next it prints
 * started activities, the latest toast, any vibration, broadcasts and MediaStore inserts, and
 * plays the after steps in order. installPlayStore, markInstalled and answerPermission are also
 * used by the other tests.
 */
package com.torsatix.game.unity;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Example host, not a test: it plays Unity's part for one call and prints what comes back.
 * Started by the README's command, e.g. mvn -q test -Dtest=UnityHost -Dcall="share shot.png Title Body".
 * -DpayKey=KEY is init's key; -Dinstalled=pkg,pkg marks apps installed; -Dpermission=denied answers
 * a permission request with a denial (else it is granted); -Dafter=return,resume,destroy is what
 * Android does next. savePictureToGallery runs at sdk 28, every other call at sdk 35.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /**
     * The component the billing library binds to; PlayBillingStandIn is registered under this
     * name.
     */
    static final ComponentName PLAY_BILLING = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    /**
     * Puts the Play Store's billing service stand-in where BillingProcessor binds to it. The
     * library's AsyncTasks run in place, so that idling the main looper finishes them.
     */
    static PlayBillingStandIn installPlayStore() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn playStore = new PlayBillingStandIn();
        // Binding to this component hands back the PlayBillingStandIn instance.
        shadowOf(app).setComponentNameAndServiceForBindService(PLAY_BILLING, playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(PLAY_BILLING);
        // Lets a bind intent carrying this action resolve to the registered service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(PLAY_BILLING, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        return playStore;
    }

    static void markInstalled(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A PackageInfo holding only the name is enough for the package manager to report the
        // package as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Android's answer to the permission request: the permission granted or not, then the dialog's
     * result back to the activity, which hands it to onRequestPermissionsResult.
     */
    static void answerPermission(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            // The grant is recorded before the result is delivered, so permission checks the
            // activity makes while handling it see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Consumes the dialog's started intent and answers it with RESULT_OK. Grant or denial is
        // carried by the results array, not by the result code.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    static boolean saving() {
        // Chooses which of the two tests below runs, because savePictureToGallery has to run at
        // sdk 28.
        return System.getProperty("call", "").trim().startsWith("savePictureToGallery");
    }

    @Test
    public void call() throws Exception {
        // assumeTrue skips rather than fails, so exactly one of call and callAt28 runs for any
        // call property.
        assumeTrue(!saving());
        run();
    }

    @Test
    @Config(sdk = 28)
    public void callAt28() throws Exception {
        assumeTrue(saving());
        run();
    }

    private void run() throws Exception {
        List<String> words = new ArrayList<>();
        // A word is either a quoted run that may hold spaces or a run of non-spaces. For example,
        // share 'My shot' Body gives share, My shot and Body, and '' gives an empty word.
        Matcher matcher = Pattern.compile("'([^']*)'|(\\S+)").matcher(System.getProperty("call", ""));
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        installPlayStore();
        // An unset property splits into a single empty name, which is skipped.
        for (String packageName : System.getProperty("installed", "").split(",")) {
            if (!packageName.isEmpty()) {
                markInstalled(packageName);
            }
        }
        ActivityController<AndroidUnitySAPluginActivity> controller = Robolectric.buildActivity(AndroidUnitySAPluginActivity.class).setup();
        AndroidUnitySAPluginActivity activity = controller.get();
        // Sends the activity's log lines to standard output, alongside the printed results.
        ShadowLog.stream = System.out;
        System.out.println("application: " + activity.getApplication().getClass().getName() + ", sdk " + Build.VERSION.SDK_INT);
        activity.init(System.getProperty("payKey", ""), (code, msg, data) -> System.out.println("onPluginResult(" + code + ", " + msg + ", " + data + ")"));
        // Lets the billing bind and the loads started by init finish before the call.
        shadowOf(Looper.getMainLooper()).idle();
        if (!words.isEmpty()) {
            invoke(activity, words.get(0), words.subList(1, words.size()));
        }
        // Only the latest permission request is answered, and -Dpermission=denied turns it into a
        // denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean granted = !"denied".equals(System.getProperty("permission"));
            System.out.println("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions) + ": " + (granted ? "granted" : "denied"));
            answerPermission(activity, granted);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains the started intents now, so the return step replays them from this list.
        List<ShadowActivity.IntentForResult> started = printRequests(activity);
        for (String step : System.getProperty("after", "").split(",")) {
            if (step.equals("return")) {
                for (ShadowActivity.IntentForResult other : started) {
                    if (other.requestCode < 0) {
                        continue; // started without asking for a result
                    }
                    System.out.println("returns from " + other.requestCode);
                    // Each activity started for a result returns RESULT_OK with no data. The
                    // activity then goes through pause and resume, as when the user comes back.
                    shadowOf(activity).receiveResult(other.intent, Activity.RESULT_OK, null);
                }
                controller.pause().resume();
            } else if (step.equals("resume")) {
                controller.pause().resume();
            } else if (step.equals("destroy")) {
                controller.pause().stop().destroy();
                System.out.println("destroyed");
            }
            // Runs whatever the step posted before the next step; an unknown step only idles.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void invoke(AndroidUnitySAPluginActivity activity, String name, List<String> args) throws Exception {
        for (Method method : AndroidUnitySAPluginActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Takes the first public method with this name and at least as many parameters as
            // words. Parameters beyond the given words are left null.
            if (!method.getName().equals(name) || types.length < args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                // A word becomes an int or long where the parameter asks for one. For a byte
                // array, the word names a file to read, and an empty word gives an empty array, so
                // share '' Title Body shares text only.
                if (types[i] == int.class) {
                    values[i] = Integer.parseInt(arg);
                } else if (types[i] == long.class) {
                    values[i] = Long.parseLong(arg);
                } else if (types[i] == byte[].class) {
                    values[i] = arg.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(arg));
                } else {
                    values[i] = arg;
                }
            }
            System.out.println("call " + name + Arrays.toString(args.toArray()));
            Object result = method.invoke(activity, values);
            if (method.getReturnType() != void.class) {
                System.out.println("returned " + result);
            }
            // Runs work posted by the call before the permission step.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached only when no method matched, for example a misspelt name or more words than any
        // overload takes.
        throw new IllegalArgumentException("no public method " + name + " taking " + args.size() + " arguments");
    }

    /** What the activity asked of Android. */
    private static List<ShadowActivity.IntentForResult> printRequests(Activity activity) {
        Application app = activity.getApplication();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Each call takes one intent off the shadow's queue, so the loop drains it, and the caller
        // gets the intents back in this list.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            System.out.println("started for " + next.requestCode + ": " + describe(next.intent));
            started.add(next);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // A zero length means no vibration was asked for, so nothing is printed.
        if (shadowOf(vibrator).getMilliseconds() > 0) {
            System.out.println("vibration: " + shadowOf(vibrator).getMilliseconds() + " ms");
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + describe(broadcast));
        }
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            System.out.println("MediaStore insert into " + insert.getUri() + ": " + insert.getContentValues());
        }
        return started;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType() + " package=" + intent.getPackage() + " data=" + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents, such as a chooser's target, are described recursively in
                // brackets, and string arrays such as EXTRA_EMAIL print their elements.
                text.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }
}

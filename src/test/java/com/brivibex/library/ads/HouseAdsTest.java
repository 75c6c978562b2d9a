/*
 * Drives HouseAdsController and its two dialogs against a local HouseAdsServer serving
 * stubs/houseads, checking the fetched weights, the cached copies, image downloads, which ads are
 * available, the store links that taps open and the events the DataCollector records. Each test
 * gets a fresh activity and server; startController waits until the background fetch has set
 * moreUrl and all three images are on disk, because the controller fills its state asynchronously.
 * Events are read back from the data_collect_file_key preferences, where each event name keys a
 * JSON string.
 */
package com.brivibex.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.ViewIds;
import com.brivibex.library.analytics.DataCollector;
import com.brivibex.library.util.BriviBexUtils;
import com.brivibex.library.util.FileUtil;

import houseads.HouseAdsServer;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * An ad's name joins the package, "_full", the image set (1 in portrait, 2 in landscape) and
     * the entry's number: the entry ["com.example.chess", "4", 2] becomes
     * com.example.chess_full1_4 with weight 2.
     */
    private static final String PUZZLE = "com.example.puzzle_full1_1";
    private static final String RACING = "com.example.racing_full1_2";
    private static final String FARM = "com.example.farm_full1_3";
    // the weights that stubs/houseads/AdConfig.json gives
    private static final Map<String, Integer> CONFIGURED = Map.of(PUZZLE, 3, RACING, 2, FARM, 1);

    /**
     * Callback names in the order the dialogs made them, so tests can assert exact sequences.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final BriviBexPluginCallback callback = new BriviBexPluginCallback() {
        @Override
        public void OnExitAdClosed() {
            callbacks.add("OnExitAdClosed");
        }

        @Override
        public void onInterstitialAdClosed(String adType) {
            callbacks.add("onInterstitialAdClosed " + adType);
        }
    };
    private HouseAdsServer server;
    private BriviBexActivity activity;
    private DataCollector analytics;

    @Before
    public void setUp() throws Exception {
        // A new server per test; its URL is set as houseads.url before any controller is built.
        server = new HouseAdsServer(new File("stubs/houseads"));
        System.setProperty("houseads.url", server.url());
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
        analytics = new DataCollector(activity, "ios", "google", "amazon", "platform", "device");
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so a later test in the same JVM doesn't reach a stopped server.
        System.clearProperty("houseads.url");
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 s, then checks once more so a timeout fails
     * with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A controller as the game makes it, once its config is fetched and the images are in. */
    private HouseAdsController startController() throws InterruptedException {
        HouseAdsController controller = new HouseAdsController(activity, analytics, callback);
        // moreUrl set means the config was parsed; a non-empty file under files/BriviBexGame for
        // each configured ad means its image was downloaded.
        await(() -> controller.moreUrl != null && CONFIGURED.keySet().stream().allMatch(name ->
                new File(activity.getFilesDir(), "BriviBexGame/" + name).length() > 0));
        return controller;
    }

    /**
     * Reads one field of the JSON string stored under the event's name.
     */
    private String recorded(String event, String key) throws Exception {
        String data = activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE).getString(event, null);
        return new JSONObject(data).getString(key);
    }

    /**
     * Consumes the newest started activity, so each call checks only the start made by the last
     * tap.
     */
    private String startedUri() {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    /**
     * Cuts at the first underscore: com.example.puzzle_full1_1 gives com.example.puzzle.
     */
    private static String packageOf(String adName) {
        return adName.substring(0, adName.indexOf("_"));
    }

    @Test
    public void controllerFetchesCachesAndDownloadsTheConfiguredAds() throws Exception {
        HouseAdsController controller = startController();
        assertEquals(CONFIGURED, controller.adWeights);
        // The test accepts either id from the config's moreUrl list.
        assertTrue(Set.of("5550001", "5550002").contains(controller.moreUrl));

        // Without the server, a second start works from the cached config and images.
        server.stop();
        // It is asserted right after construction with no wait, so the weights must come from the
        // cached config at once.
        HouseAdsController offline = new HouseAdsController(activity, analytics, callback);
        assertEquals(CONFIGURED, offline.adWeights);
        assertEquals(CONFIGURED.keySet(), offline.getAvailableAds().keySet());

        // Loading the images, as each dialog does when it shows, leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            FileUtil.loadBitmap(activity, PUZZLE);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** An activity that runs a test's step at its next files lookup. */
    public static class HookedActivity extends BriviBexActivity {
        /**
         * Set by a test; run once at the next getFilesDir call, then cleared.
         */
        Runnable onFilesDir;

        @Override
        public File getFilesDir() {
            // Cleared before the step runs, so a getFilesDir call made inside the step doesn't run
            // it again.
            Runnable step = onFilesDir;
            onFilesDir = null;
            if (step != null) {
                step.run();
            }
            return super.getFilesDir();
        }
    }

    @Test
    public void configArrivingWhileTheAvailableAdsAreReadBreaksNothing() throws Exception {
        // Replaces the shared activity so startController builds the controller on the hooked one.
        HookedActivity hooked = Robolectric.buildActivity(HookedActivity.class).setup().get();
        activity = hooked;
        HouseAdsController controller = startController();
        // The fetch's worker parses a config with one more ad while the first ad's image is looked up.
        hooked.onFilesDir = () -> CompletableFuture.runAsync(() ->
                controller.parseAdConfig("{\"fullAds\": [[\"com.example.chess\", \"4\", 2]]}")).join();
        // getAvailableAds looks up files, which runs the step: a parse on another thread, joined
        // before the lookup goes on. The lookup still returns exactly the three ads, and the parse
        // merges chess into adWeights beside them.
        assertEquals(CONFIGURED.keySet(), controller.getAvailableAds().keySet());
        assertEquals(2, (int) controller.adWeights.get("com.example.chess_full1_4"));
    }

    @Test
    public void fullAdShowsOpensTheStoreAndReportsItsClose() throws Exception {
        HouseAdsController controller = startController();
        FullHouseAdDialog dialog = new FullHouseAdDialog(activity, controller);
        assertTrue(dialog.hasAds());
        dialog.show();
        // Showing records the chosen ad's name under "ad" in MLU_HouseFullAdShowed.
        String shown = recorded("MLU_HouseFullAdShowed", "ad");
        // Each show lowers the ad's weight by one but not below 1: 3 becomes 2, 2 becomes 1, and 1
        // stays 1.
        assertEquals(Math.max(1, CONFIGURED.get(shown) - 1), (int) controller.adWeights.get(shown));

        dialog.findViewById(ViewIds.adImage).performClick();
        assertEquals("market://details?id=" + packageOf(shown), startedUri());
        assertEquals(shown, recorded("MLU_HouseFullAdClick", "ad"));

        // Closing dismisses the dialog, calls onInterstitialAdClosed with the ad type
        // "FullHosuse", and records the ad with a non-empty showTime.
        dialog.findViewById(ViewIds.fullAdCloseIcon).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("onInterstitialAdClosed FullHosuse"), callbacks);
        assertEquals(shown, recorded("MLU_HouseFullAdClosed", "ad"));
        assertNotEquals("", recorded("MLU_HouseFullAdClosed", "showTime"));
    }

    @Test
    public void exitAdOpensTheStoreAndTheDeveloperPageAndCloses() throws Exception {
        HouseAdsController controller = startController();
        ExitAdDialog dialog = new ExitAdDialog(activity, controller);
        dialog.show();
        String shown = recorded("MLU_HouseExitAdShowed", "ad");

        // The exit dialog's taps open store pages the same way; "more" records moreUrl, not an ad
        // name, under MLU_HouseExitMoreClick.
        dialog.findViewById(ViewIds.adImage).performClick();
        assertEquals("market://details?id=" + packageOf(shown), startedUri());
        dialog.findViewById(ViewIds.moreIcon).performClick();
        assertEquals("https://play.google.com/store/apps/dev?id=" + controller.moreUrl, startedUri());
        assertEquals(controller.moreUrl, recorded("MLU_HouseExitMoreClick", "ad"));

        dialog.findViewById(ViewIds.exitCloseIcon).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("OnExitAdClosed"), callbacks);
    }

    @Test
    public void exitIconEndsTheProcess() throws Exception {
        // The exit icon calls System.exit(0); the security manager below turns that into an
        // exception the test can catch.
        ExitAdDialog dialog = new ExitAdDialog(activity, startController());
        dialog.show();
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only the exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(ViewIds.exitIcon).performClick();
            fail("the process went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit block.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void collectorRecordsEachEventUnderItsName() throws Exception {
        // A plain event is stored as an empty string; one with data is stored as the JSON string
        // given.
        analytics.trackEvent("MLU_GameStart");
        analytics.trackEventWithData("MLU_Level", "{\"ad\":\"level 3\"}");
        assertEquals("", activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE).getString("MLU_GameStart", null));
        assertEquals("level 3", recorded("MLU_Level", "ad"));
    }

    @Test
    public void availableAdsLeaveOutTheLastShownAndInstalledOnesAndWeightsFloorAtOne() throws Exception {
        HouseAdsController controller = startController();
        // PUZZLE becomes the last shown ad, which drops it from the available ads and lowers its
        // weight from 3 to 2.
        controller.recordAdShown(PUZZLE);
        assertEquals(Set.of(RACING, FARM), controller.getAvailableAds().keySet());
        // Two more shows: 2 becomes 1, and 1 stays 1.
        controller.recordAdShown(PUZZLE);
        controller.recordAdShown(PUZZLE);
        assertEquals(1, (int) controller.adWeights.get(PUZZLE));

        // Installing FARM's package drops FARM unless showInstalledAds is set.
        PackageInfo farm = new PackageInfo();
        farm.packageName = packageOf(FARM);
        shadowOf(activity.getPackageManager()).installPackage(farm);
        assertEquals(Set.of(RACING), controller.getAvailableAds().keySet());
        // A static flag, reset in finally so it can't carry into other tests.
        BriviBexActivity.showInstalledAds = true;
        try {
            assertEquals(Set.of(RACING, FARM), controller.getAvailableAds().keySet());
        } finally {
            BriviBexActivity.showInstalledAds = false;
        }

        // A single candidate stays even when it was just shown.
        new File(activity.getFilesDir(), "BriviBexGame/" + RACING).delete();
        // With RACING's image gone and FARM installed, PUZZLE is the only candidate, so it stays
        // even though it was the last shown.
        controller.recordAdShown(PUZZLE);
        assertEquals(Set.of(PUZZLE), controller.getAvailableAds().keySet());

        // The pick follows the weights: one of weight 0 is never picked, and none gives "".
        assertEquals(RACING, BriviBexUtils.pickWeighted(Map.of(PUZZLE, 0, RACING, 4)));
        assertEquals("", BriviBexUtils.pickWeighted(Map.of()));
    }

    @Test
    public void malformedOrPartialConfigKeepsWhatWasParsed() throws Exception {
        HouseAdsController controller = startController();
        String moreUrl = controller.moreUrl;
        // Cut-off JSON fails to parse and leaves the weights as they were.
        controller.parseAdConfig("{\"fullAds\": [[\"com.example.puzzle\", \"1\"");
        assertEquals(CONFIGURED, controller.adWeights);

        // A short entry is skipped, and an empty moreUrl list leaves the ads applied before it.
        controller.parseAdConfig("{\"fullAds\": [[\"com.example.puzzle\", \"1\", 5], [\"com.example.short\", \"9\"]], \"moreUrl\": []}");
        // Entries apply as they come: PUZZLE's 3 becomes 5, and the count stays at 3.
        assertEquals(5, (int) controller.adWeights.get(PUZZLE));
        assertEquals(3, controller.adWeights.size());
        assertEquals(moreUrl, controller.moreUrl);
    }

    @Test
    public void landscapeNamesTheSecondSetAndAFailedDownloadSavesNothing() throws Exception {
        // +land switches to landscape, whose ads use image set 2; the activity is rebuilt so it
        // picks that up.
        RuntimeEnvironment.setQualifiers("+land");
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
        // startController isn't used here because the server has no set-2 puzzle image, so that
        // file never lands on disk.
        HouseAdsController controller = new HouseAdsController(activity, analytics, callback);
        String missing = "com.example.puzzle_full2_1";
        // Four requests: the config and three images, one of which gets a 404.
        await(() -> server.requests.size() == 4 && server.requests.contains("/FullAds/" + missing + ".jpg"));
        assertEquals(Set.of(missing, "com.example.racing_full2_2", "com.example.farm_full2_3"), controller.adWeights.keySet());
        assertFalse(FileUtil.fileExists(activity, missing));

        // With no image on the device every configured ad stays available.
        assertEquals(controller.adWeights.keySet(), controller.getAvailableAds().keySet());
        assertTrue(new FullHouseAdDialog(activity, controller).hasAds());
    }

    @Test
    public void nothingConfiguredMeansNoAds() {
        // With no server and no config cached yet in this test, the controller has nothing to
        // offer.
        server.stop();
        assertFalse(new FullHouseAdDialog(activity, new HouseAdsController(activity, analytics, callback)).hasAds());
    }
}

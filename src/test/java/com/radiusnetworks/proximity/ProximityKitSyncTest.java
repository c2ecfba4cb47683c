/*
 * Checks kit syncing as a caller of ProximityKitManager sees it: Syncs counts successful and
 * failed syncs and keeps the last failure, and each test waits with runUntil because the load runs
 * off the main thread. The cases cover the configured kit's contents, a rejected token followed by
 * a retry, configuration by code through restart, and the periodic schedule, whose repeats fire
 * when main-looper time is advanced with idleFor.
 */
package com.radiusnetworks.proximity;

import android.os.Looper;

import com.radiusnetworks.proximity.model.Kit;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1: the kit synced from the kit server stand-in, as a caller of ProximityKitManager sees it. */
public class ProximityKitSyncTest extends ProximityKitCase {
    /**
     * The kit URL that the restart with a known code is expected to store in the license
     * configuration.
     */
    private static final String KIT_URL = "http://127.0.0.1:1339/api/kits/1";

    @Test
    public void startSyncsTheKitOfProximityKitProperties() throws Exception {
        ProximityKitManager.debugOn();
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().start();
        // The wait ends on either outcome, so a failed sync shows up in the assert and does not
        // hang the test.
        runUntil("a sync", () -> syncs.synced + syncs.failed > 0);

        assertEquals(1, syncs.synced);
        Kit kit = manager().getKit();
        assertEquals(2, kit.getBeacons().size());
        assertEquals("Front door", kit.getBeacons().get(0).getName());
        assertEquals("front-door-visit", kit.getBeacons().get(0).getAttributes().get("award"));
        // The second beacon has no minor, and that is read as null, not 0.
        assertEquals(null, kit.getBeacons().get(1).getMinor());
        assertEquals(2, kit.getOverlays().size());
        assertEquals("Convention center", kit.getOverlays().get(0).getName());
        assertEquals(150.0, kit.getOverlays().get(0).getRadius(), 0);
        assertEquals("http://127.0.0.1:1339/api/status", kit.getStatusURL());
        assertEquals(Integer.valueOf(42), kit.getTeamId());
    }

    @Test
    public void aWrongTokenFailsAndTheRetrySyncsOnceTheTokenIsRight() throws Exception {
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().setConfiguration(KIT_URL, "wrong-token");
        manager().start();
        runUntil("a failed sync", () -> syncs.failed > 0);
        assertEquals(0, syncs.synced);
        // The failure's message carries the HTTP 401 status.
        assertTrue(syncs.lastFailure.getMessage(), syncs.lastFailure.getMessage().contains("401"));

        manager().setConfiguration(KIT_URL, "kit-stand-in-token");
        // start is not called again: the failed sync retries by itself and picks up the new token,
        // and failed stays at 1.
        runUntil("the retry's sync", () -> syncs.synced > 0);
        assertEquals(1, syncs.failed);
        assertEquals(2, manager().getKit().getBeacons().size());
    }

    @Test
    public void restartWithACodeTakesTheConfigurationFromTheStandInThenSyncs() throws Exception {
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().setConfiguration("http://127.0.0.1:1339/api/kits/none", "no-token");
        manager().restart("UNKNOWN");
        runUntil("an unknown code's failure", () -> syncs.failed > 0);
        // An unknown code leaves the manager with no kit at all.
        assertEquals(null, manager().getKit());

        manager().restart("HFRN01");
        runUntil("a sync", () -> syncs.synced > 0);
        // A known code replaces the configuration, including the kit URL set just before it.
        assertEquals(KIT_URL, manager().getBeaconManager().getLicenseManager().getConfiguration().getKitUrl());
        assertEquals(2, manager().getKit().getOverlays().size());
    }

    @Test
    public void aLoadFailingAfterStopIsReportedAndAStartWithinTheIntervalKeepsOneSchedule() throws Exception {
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().setSyncInterval(5 * 60 * 1000);
        manager().setConfiguration(KIT_URL, "wrong-token");
        manager().start();
        manager().stop();
        // stop comes right after start, yet the load already under way still reports its failure.
        runUntil("the stopped load's failure", () -> syncs.failed > 0);

        manager().setConfiguration(KIT_URL, "kit-stand-in-token");
        manager().start();
        runUntil("a sync", () -> syncs.synced == 1);
        manager().stop();
        manager().start();
        runUntil("the second start's sync", () -> syncs.synced == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        finishTasks();
        // A start within the interval syncs at once (2), and five minutes later exactly one more
        // sync follows (3); two schedules would give 4.
        assertEquals(3, syncs.synced);
        assertEquals(1, syncs.failed);
    }

    @Test
    public void stopEndsTheScheduledSyncs() throws Exception {
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().setSyncInterval(5 * 60 * 1000);
        manager().start();
        runUntil("a sync", () -> syncs.synced == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        runUntil("the scheduled sync", () -> syncs.synced == 2);

        manager().stop();
        // Ten rounds of 30 minutes of looper time, each with a short real sleep, give any leftover
        // schedule or background load time to report.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            Thread.sleep(50);
        }
        manager().sync();
        shadowOf(Looper.getMainLooper()).idle();
        // The manual sync after stop reaches no notifier either, so the count stays at 2.
        assertEquals(2, syncs.synced);
        assertEquals(0, syncs.failed);
    }
}

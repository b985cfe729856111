/*
 * Checks the trip sound. A configured address is downloaded into the cache directory once and then
 * played looping. A cached file is reused for later trips, and the previous player is released
 * each time. If the download lands after the driver accepts, it plays nothing. With no address, or
 * a failed download, the bundled whistle plays, and downloadAudio only fills the cache.
 */
package com.dormeto.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.dormeto.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class TripSoundTest extends PopupTestBase {
    private static final byte[] SOUND = {1, 2, 3, 4, 5};

    @Before
    public void everySourcePlays() {
        // Gives every data source a 1000 ms duration, so the shadow player can prepare and play
        // downloaded files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private File[] cached() {
        return context.getCacheDir().listFiles();
    }

    @Test
    public void configuredSoundIsDownloadedOnceAndLoops() throws Exception {
        config.sound = serve(SOUND) + "file";
        PopupManager popup = build();

        popup.showTripPopup(trip("t1"));
        idleUntil(() -> popup.mediaPlayer != null);

        // Only the final file remains, because the temporary ".tmp" file has been renamed or
        // deleted.
        assertEquals(1, cached().length);
        File file = cached()[0];
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        MediaPlayer first = popup.mediaPlayer;
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(first).getDataSource());
        assertTrue(first.isLooping());
        assertTrue(first.isPlaying());

        // The next trip plays the cached file at once and releases the earlier player.
        popup.showTripPopup(trip("t2"));
        // Still one request, so the second trip was served from the cache.
        assertEquals(1, requests.get());
        // END means the earlier player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()),
                shadowOf(popup.mediaPlayer).getDataSource());
        assertTrue(popup.mediaPlayer.isPlaying());

        MediaPlayer second = popup.mediaPlayer;
        popup.stopSound();
        assertNull(popup.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void soundArrivingAfterAcceptDoesNotPlay() throws Exception {
        config.sound = serve(SOUND) + "file";
        PopupManager popup = build();
        popup.showTripPopup(trip("t1"));
        popupView.findViewById(R.id.button_accept).performClick();

        // The rename from ".tmp" marks a finished download, and the sleep and advance(0) then let
        // the posted callback run.
        idleUntil(() -> cached().length == 1 && !cached()[0].getName().endsWith(".tmp"));
        Thread.sleep(200);
        advance(0);

        // The player is still null, so a sound that arrives after accepting is not started.
        assertNull(popup.mediaPlayer);
    }

    @Test
    public void whistlePlaysWithoutSoundOrWhenTheDownloadFails() throws Exception {
        PopupManager popup = build();
        popup.showTripPopup(trip("t1"));
        // With no sound configured, playback starts at once from the bundled resource without
        // waiting.
        assertEquals(R.raw.whistle, shadowOf(popup.mediaPlayer).getSourceResId());
        assertTrue(popup.mediaPlayer.isLooping());
        assertTrue(popup.mediaPlayer.isPlaying());
        popup.stopSound();

        config.sound = serve(SOUND) + "missing";
        popup.showTripPopup(trip("t2"));
        idleUntil(() -> popup.mediaPlayer != null);

        assertEquals(R.raw.whistle, shadowOf(popup.mediaPlayer).getSourceResId());
        assertTrue(popup.mediaPlayer.isPlaying());
        // The failed download leaves no file behind, not even a partial temporary one.
        assertEquals(0, cached().length);
    }

    @Test
    public void downloadAudioCachesTheSoundAndPlaysNothing() throws Exception {
        config.sound = serve(SOUND) + "file";
        PopupManager popup = build();

        popup.downloadAudio();
        idleUntil(() -> cached().length == 1 && !cached()[0].getName().endsWith(".tmp"));

        assertArrayEquals(SOUND, Files.readAllBytes(cached()[0].toPath()));
        // Caching the sound does not create a player.
        assertNull(popup.mediaPlayer);
    }
}

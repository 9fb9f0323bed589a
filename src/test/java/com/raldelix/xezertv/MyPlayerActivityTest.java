package com.raldelix.xezertv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;

import embed.EmbedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MyPlayerActivityTest {

    private EmbedServer server;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws IOException {
        server = new EmbedServer(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    private ActivityController<MyPlayerActivity> launch(String path) {
        System.setProperty("embed.url", address(path));
        ActivityController<MyPlayerActivity> controller = Robolectric.buildActivity(MyPlayerActivity.class).create();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lütfen bekleyiniz...", shadowOf(dialog).getMessage());
        return controller.start().resume().visible();
    }

    private void awaitDialogClosed() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    private void assertPlaying(String path) {
        assertEquals(DataSource.toDataSource(address(path)), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void launchPlaysTheStreamThatThePageNames() throws InterruptedException {
        MyPlayerActivity activity = launch("/embed/?id=11827").get();
        awaitDialogClosed();
        assertTrue(activity.findViewById(R.id.player).isShown());
        assertPlaying("/live/11827/index.m3u8");
    }

    @Test
    public void unreachablePageIsLoggedAndTheDialogStillCloses() throws InterruptedException {
        launch("/embed/missing");
        awaitDialogClosed();
        assertFalse(ShadowLog.getLogsForTag("dd").isEmpty());
    }

    @Test
    public void relaunchStartsWithTheLastScrapedAddress() throws InterruptedException {
        launch("/embed/?id=42").pause().stop().destroy();
        awaitDialogClosed();
        launch("/embed/missing");
        assertEquals(DataSource.toDataSource(address("/live/42/index.m3u8")), shadowOf(mediaPlayer).getDataSource());
        awaitDialogClosed();
        assertPlaying("/live/42/index.m3u8");
    }

    @Test
    public void leavingTheScreenPausesPlayback() throws InterruptedException {
        ActivityController<MyPlayerActivity> controller = launch("/embed/?id=11827");
        awaitDialogClosed();
        assertTrue(mediaPlayer.isPlaying());
        controller.pause();
        assertFalse(mediaPlayer.isPlaying());
    }
}

/*
 * Robolectric tests drive MyPlayerActivity against a local EmbedServer, whose page for
 * /embed/?id=N names the stream /live/N/index.m3u8 on the same port. setUp gives every
 * ShadowMediaPlayer source a 60000 ms length with no preparation delay, and keeps the last
 * MediaPlayer created in mediaPlayer. launch points the activity at a page through the embed.url
 * system property and checks the wait dialog. awaitDialogClosed then pumps the main looper until
 * the fetch result closes that dialog, and assertPlaying checks the captured player. tearDown
 * drains queued AsyncTask work before it stops the server.
 */
package com.raldelix.xezertv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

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
import java.net.InetSocketAddress;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MyPlayerActivityTest {

    private EmbedServer server;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws IOException {
        server = new EmbedServer(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new player overwrites the field, so after a relaunch it holds the newest activity's
        // player, not the destroyed one's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    @After
    public void tearDown() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so waiting on
        // this no-op task returns only after every AsyncTask queued earlier has finished; the
        // server is stopped only once no earlier fetch can still reach it.
        FutureTask<Void> lastFetch = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lastFetch);
        lastFetch.get();
        server.stop();
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    private ActivityController<MyPlayerActivity> launch(String path) {
        // The property must be set before create, because the wait dialog asserted next is already
        // showing once create returns.
        System.setProperty("embed.url", address(path));
        ActivityController<MyPlayerActivity> controller = Robolectric.buildActivity(MyPlayerActivity.class).create();
        // Fails with a ClassCastException if the newest dialog is not a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lütfen bekleyiniz...", shadowOf(dialog).getMessage());
        // Returns the controller so callers can later get the activity or drive it through pause,
        // stop and destroy.
        return controller.start().resume().visible();
    }

    private void awaitDialogClosed() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // At most 1000 rounds of 10 ms, about ten seconds: each sleep gives the background fetch
        // time, and each idle runs whatever it posted back to the main thread; if the dialog still
        // shows after that, the assertion below fails.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    private void assertPlaying(String path) {
        // toDataSource builds the same key the shadow records from setDataSource, so this compares
        // the exact URL handed to the player.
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
    public void pagesWithoutAStreamAreLoggedAndTheDialogStillCloses() throws Exception {
        // EmbedServer answers this path with 404, the first failure case.
        launch("/embed/missing");
        awaitDialogClosed();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends a 200 with no body, a page that loads but names no stream.
        page.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        page.start();
        System.setProperty("embed.url", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
        // setupActivity runs create through visible without the dialog checks that launch makes.
        Robolectric.setupActivity(MyPlayerActivity.class);
        awaitDialogClosed();
        page.stop(0);
        // ShadowLog keeps entries for the whole test, so one "dd" log for each failed page gives
        // two.
        assertEquals(2, ShadowLog.getLogsForTag("dd").size());
    }

    @Test
    public void relaunchStartsWithTheLastScrapedAddress() throws InterruptedException {
        ActivityController<MyPlayerActivity> first = launch("/embed/?id=42");
        awaitDialogClosed();
        first.pause().stop().destroy();
        launch("/embed/missing");
        // Checked before the looper is idled, while the missing page is still being fetched, so
        // the new player must already hold the address scraped by the destroyed first activity.
        assertEquals(DataSource.toDataSource(address("/live/42/index.m3u8")), shadowOf(mediaPlayer).getDataSource());
        awaitDialogClosed();
        assertPlaying("/live/42/index.m3u8");
    }

    @Test
    public void closingTheScreenDuringTheFetchClosesTheDialog() {
        System.setProperty("embed.url", address("/embed/?id=11827"));
        // The main looper is never idled here, so no fetch result can close the dialog; only the
        // lifecycle calls up to destroy can have dismissed it.
        Robolectric.buildActivity(MyPlayerActivity.class).create().start().resume().pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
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

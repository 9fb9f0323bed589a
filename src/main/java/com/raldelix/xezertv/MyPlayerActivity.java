/*
 * Plays a live video stream whose address is scraped at run time from the script tags of an embed
 * web page. onCreate shows the player layout and starts FetchStreamTask. That task shows a
 * blocking progress dialog, downloads and parses the page with Jsoup on a background thread, and
 * passes the cut-out address back to the UI thread as the player's new source. The address lives
 * in a static field shared by all instances of the activity. The dialog is dismissed when the task
 * finishes or when the activity is destroyed.
 */
package com.raldelix.xezertv;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyPlayerActivity extends AppCompatActivity implements EasyVideoCallback {

    private static String streamUrl = "";

    private WebView mWebView;

    private EasyVideoPlayer player;

    private FetchStreamTask task;

    public static String lvPharmacy;

    private String url = "https://www.media-app.example/stream/player.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Window features must be requested before setContentView, so the no-title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.easyvideoplayer);

        // Starting the task before player is looked up works because its result is posted to the
        // UI thread and runs only after onCreate has assigned player.
        task = new FetchStreamTask(this);
        task.execute();

        mWebView = findViewById(R.id.activity_main_webview);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("ama", mWebView.toString());
            }
        });

        player = findViewById(R.id.player);
        // streamUrl starts empty and is static, so a later launch in the same process begins with
        // the last scraped address.
        player.setSource(Uri.parse(streamUrl));
        player.setCallback(this);

        player.start();
        player.setAutoFullscreen(true);
        player.setAutoPlay(true);
        player.setHideControlsOnPlay(true);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the activity leaves the foreground; nothing here resumes it.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // execute() runs onPreExecute synchronously, so pd is already set; dismissing it keeps the
        // dialog from outliving the window if the activity dies mid-fetch.
        task.pd.dismiss();
        super.onDestroy();
    }



    /**
     * setCallback needs an EasyVideoCallback, so every player event is accepted but ignored.
     */
    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }



    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    /**
     * The class is non-static so it can reach the activity's player and runOnUiThread.
     */
    public class FetchStreamTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog pd;

        public FetchStreamTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setMessage("Lütfen bekleyiniz...");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The embed.url system property, when set, replaces the built-in page address.
                String url=System.getProperty("embed.url", "https://canlitv.com/embed/?id=11827");


                Document htmlDocument = Jsoup.connect(url).ignoreContentType(true).get();
                Elements jsElements = htmlDocument.select("script");

                // All scripts are joined into one string so that one index search finds both keys.
                // If "file" starts at 100 and "image" at 160, the result is characters 107 to 154,
                // skipping seven characters from "file" and five before "image". A missing "image"
                // gives an end of -6, which throws and is caught below.
                String jsStrings = jsElements.toString();

                // stream address sits between the "file" and "image" keys of the embedded player script
                final String scrapedUrl = jsStrings.substring(jsStrings.indexOf("file")+7, jsStrings.indexOf("image")-5);

                // doInBackground runs off the main thread, so the field and the player source are
                // updated on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        streamUrl = scrapedUrl;
                        player.setSource(Uri.parse(streamUrl));
                    }
                });

            } catch (IOException | StringIndexOutOfBoundsException e) {
                // A failed download or a bad cut is only logged; the player keeps its earlier
                // source.
                Log.e("dd", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, whether or not scraping succeeded.
            pd.dismiss();
            super.onPostExecute(result);
        }

    }
}

// Stand-in for the EasyVideoPlayer library's callback, which no registry here serves: the events
// that MyPlayerActivity overrides, written from its signatures.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    void onBuffering(int percent);

    void onCompletion(EasyVideoPlayer player);

    void onError(EasyVideoPlayer player, Exception e);

    void onPaused(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onStarted(EasyVideoPlayer player);

    void onSubmit(EasyVideoPlayer player, Uri source);
}

package com.elbefen.imstarrtc.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.elbefen.imstarrtc.helper.AppFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays the voice clips of a chat, one at a time, and fetches received clips before they play.
 */
public class AppVoiceControl {

    public interface Play_start_finsh {
        void voice_play_finish(boolean finish);

        void voice_load_start();

        void voice_playing();

        /** Runs on the main thread; path is the local file (or "" when the fetch failed). */
        void voice_load_finish(boolean finish, String path);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IAppVoiceControl listener;
    private MediaPlayer mediaPlayer;

    public void setInterface(IAppVoiceControl listener) {
        this.listener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlayVoice() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Gives the local copy of url to cb: a local path as it is, a clip fetched before from the
     * cache folder, any other http(s) address after downloading it there.
     */
    public void playOnlineVoice(Context context, final String url, final Play_start_finsh cb) {
        cb.voice_load_start();
        if (!url.startsWith("http")) {
            cb.voice_load_finish(new File(url).exists(), url);
            return;
        }
        File dir = new File(AppFileSystem.savePath + AppFileSystem.voiceCache);
        final File target = new File(dir, url.substring(url.lastIndexOf("/") + 1));
        if (target.exists() && target.length() > 0) {
            cb.voice_load_finish(true, target.getPath());
            return;
        }
        dir.mkdirs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                File part = new File(target.getPath() + ".part");
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                        }
                        ok = part.renameTo(target);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!ok) part.delete();
                final boolean finalOk = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.voice_load_finish(finalOk, finalOk ? target.getPath() : "");
                    }
                });
            }
        }).start();
    }

    /**
     * Plays filePath from the start, ending any clip that still plays. The chat plays one clip per
     * tap (continuous is false there); sendType ("send"/"get") is the side of the row.
     */
    public void playVoice(boolean continuous, final String filePath, String sendType) throws Exception {
        // The old clip ends without a callback: the caller has already started the new row's
        // animation, which a completion callback would stop.
        stopPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release(mp);
                    if (listener != null) listener.completionListenerClick(filePath);
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            release(player);
            throw e;
        }
    }

    public void stopVoice() {
        if (stopPlayer() && listener != null) listener.completionListenerClick("");
    }

    private boolean stopPlayer() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return false;
        try {
            if (player.isPlaying()) player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        release(player);
        return true;
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mediaPlayer == player) mediaPlayer = null;
    }
}

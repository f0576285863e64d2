package com.elbefen.imstarrtc.helper;

import android.content.Context;

import java.io.File;

/**
 * Where the module keeps its files: savePath is the root (no trailing "/"), the caches are
 * sub-paths under it ("/img/imgcache/" ...), and a conversation's attachments live in
 * savePath + "/" + its session id.
 */
public class AppFileSystem {
    public static String savePath = "";
    public static String imgCache = "/img/imgcache/";
    public static String videoCache = "/video/videocache/";
    public static String voiceCache = "/voice/voicecache/";

    /** Sets savePath to the app's files folder (external when there is one) and creates the caches. */
    public static void createFileDir(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        savePath = root.getAbsolutePath();
        new File(savePath + imgCache).mkdirs();
        new File(savePath + videoCache).mkdirs();
        new File(savePath + voiceCache).mkdirs();
    }

    /** Deletes the attachment folder of one conversation. */
    public static boolean clearAppDataById(String sessionId) {
        if (sessionId == null || sessionId.isEmpty() || sessionId.contains("/") || sessionId.startsWith(".")
                || savePath.isEmpty()) return false;
        return deleteTree(new File(savePath, sessionId));
    }

    private static boolean deleteTree(File file) {
        if (!file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return file.delete();
    }
}

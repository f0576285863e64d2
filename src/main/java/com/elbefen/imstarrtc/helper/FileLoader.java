/*
 * Downloads a URL to a local file, either on the calling thread or on a background thread that
 * reports back through an Android Handler. The callback overloads of loadNetFile build a Handler
 * that turns message codes into callback calls (1 success, 2 name and length, 3 progress, 4
 * failure), and threadLoadFile or threadLoadFile_https run up to two attempts three seconds apart.
 * Each attempt creates the parent folders and the file, buffers the whole body in memory, and
 * writes the file only after reading to the end of the stream. The shared canload flag, cleared by
 * stopLoad and never set back to true, ends reading early and makes every later attempt on this
 * instance fail.
 */
package com.elbefen.imstarrtc.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class FileLoader {
    /**
     * Written by stopLoad on the caller's thread and read in the worker's read loop; volatile
     * makes that write visible across the threads.
     */
    private volatile boolean canload = true;

    /**
     * Blocks the calling thread for one attempt, with no retry and no progress reports.
     */
    public boolean loadNetFile(String url, String path) {
        return downloadHttpFile(url, path);
    }

    public void loadNetFile(final String fileUrl, final String filePath, final FileCallBack fileCallback) {
        // The no-argument Handler binds to the Looper of the calling thread, so callbacks run
        // there, and the calling thread must have a Looper.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // An exception thrown by the callback is swallowed so it cannot break the Looper's
                // message loop.
                try {
                    switch (msg.what) {
                        case 1:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileUrl, filePath);
                            }
                            break;
                        case 4:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileUrl, filePath);
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        // With false the download gets no Handler, so only codes 1 and 4 ever arrive.
        threadLoadFile(fileUrl, filePath, handler, false);
    }

    public void loadNetFile(final String fileUrl, final String filePath, final FileProgressCallBack fileCallback) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(true, fileUrl, filePath);
                            }
                            break;
                        // Sent once before the body is read; the bundle carries "filename" and
                        // "length", where length is -1 when the server gives none.
                        case 2:
                            if (fileCallback != null) {
                                fileCallback.fileLength(msg.getData().getString("filename"), msg.getData().getLong("length"));
                            }
                            break;
                        // Sent after every chunk, with progress as the running byte total.
                        case 3:
                            if (fileCallback != null) {
                                fileCallback.fileProgress(msg.getData().getLong("length"), msg.getData().getLong("progress"));
                            }
                            break;
                        case 4:
                            if (fileCallback != null) {
                                fileCallback.fileLoaded(false, fileUrl, filePath);
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        threadLoadFile(fileUrl, filePath, handler, true);
    }

    /**
     * Each attempt starts the download over from byte zero. After a failed attempt the thread
     * sleeps 3 s, including after the last one, so failure is posted about 3 s after the second
     * attempt fails. If the thread is interrupted during the sleep, the exception is caught below
     * and neither code 1 nor code 4 is posted.
     */
    public void threadLoadFile(final String fileUrl, final String filePath, final Handler handler, final boolean getprogress) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        if (getprogress ? downloadHttpFile(fileUrl, filePath, handler) : downloadHttpFile(fileUrl, filePath)) {
                            // Success is posted only when a Handler was given.
                            if (handler != null)
                                handler.sendEmptyMessage(1);
                            return;
                        }
                        Thread.sleep(3000L);
                    }
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Goes through downloadHttpSFile, whose cast to HttpsURLConnection fails for a plain http URL;
     * that attempt then returns false and counts as a failure.
     */
    public void threadLoadFile_https(final String fileUrl, final String filePath, final Handler handler, final boolean getprogress) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        if (getprogress ? downloadHttpSFile(fileUrl, filePath, handler) : downloadHttpSFile(fileUrl, filePath, null)) {
                            if (handler != null)
                                handler.sendEmptyMessage(1);
                            return;
                        }
                        Thread.sleep(3000L);
                    }
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * After this, any read loop in progress stops at its next chunk and returns false. A
     * threadLoadFile retry then also fails at once, so code 4 follows.
     */
    public void stopLoad() {
        canload = false;
    }

    /**
     * 请求网络资源
     */
    public boolean downloadHttpFile(String strURL, String fullpath) {
        return downloadHttpFile(strURL, fullpath, null);
    }

    /**
     * 请求http网络资源
     */
    private boolean downloadHttpFile(String strURL, String fullpath, Handler handler) {
        // Returns true only when the stream was read to its end and the file was written; any
        // exception gives false.
        try {
            // 提供的下载地址为空
            if (strURL == null || strURL.isEmpty()) {
                return false;
            }
            //创建文件夹
            String[] dirNames = fullpath.replace("/", "@").split("@");
            String dirName = "";
            for (int i = 1; i < dirNames.length - 1; i++) {
                dirName += "/" + dirNames[i];
            }
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(fullpath);
            // The file is created before the connection opens, so a failed attempt can leave an
            // empty file behind.
            if (!file.exists()) {
                file.createNewFile();
            }
            // 开始下载
            URLConnection conn = (new URL(strURL)).openConnection();
            conn.connect();
            String filename = "";
            try {
                // Every header is scanned, not only one named for file names. Inside a header's
                // value list the loop keeps going after a match, so the last matching value in
                // that list wins. The name is the text after the first "=" following "filename",
                // quotes included: 'attachment; filename="a.txt"' yields '"a.txt"'.
                Map headers = conn.getHeaderFields();
                if (headers != null) {
                    Set keys = headers.keySet();
                    if (keys != null) {
                        Iterator keysite = keys.iterator();
                        boolean filefind = false;
                        while (keysite.hasNext() && !filefind) {
                            List valuelist = (List) headers.get(keysite.next());
                            for (Object o : valuelist) {
                                String value = (String) o;
                                // 按 GBK 重新解码响应头的值
                                try {
                                    // Re-encoding as ISO-8859-1 turns each char back into one
                                    // byte, and those bytes are then decoded as GBK.
                                    value = new String(value.getBytes("ISO-8859-1"), "GBK");
                                    int site = value.indexOf("filename");
                                    if (site >= 0) {
                                        value = value.substring(site + "filename".length());
                                        value = value.substring(value.indexOf("=") + 1);
                                        filename = value;
                                        filefind = true;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }
                }
                if (filename == null || "".equals(filename)) {
                    filename = strURL.substring(strURL.lastIndexOf("/") + 1);
                }
            } catch (Exception e) {
                // A header that breaks parsing (for example a non-String value) clears the name,
                // but the download goes on.
                filename = "";
            }
            // getContentLength gives -1 when the length is unknown or larger than
            // Integer.MAX_VALUE.
            long filesize = conn.getContentLength();
            if (handler != null) {
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putLong("length", filesize);
                bundle.putString("filename", filename);
                message.setData(bundle);
                handler.sendMessage(message);
            }
            // Buffering the whole body means the target file changes only once the download is
            // complete.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 10];
            int len = 0;
            try (InputStream inputs = conn.getInputStream()) {
                // canload is checked before each read, so stopping takes effect between chunks and
                // does not cut short a read that is blocking.
                while (canload && (len = inputs.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putLong("progress", baos.size());
                        bundle.putLong("length", filesize);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            }
            // 下载被停止,未读到流末尾
            if (len != -1) {
                return false;
            }
            byte[] data = baos.toByteArray();
            // FileOutputStream truncates any existing file and replaces it with the new body in
            // one write.
            try (FileOutputStream cfile = new FileOutputStream(file)) {
                cfile.write(data);
            }
            baos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 请求https网络资源
     */
    private boolean downloadHttpSFile(String strURL, String fullpath, Handler handler) {
        try {
            // 提供的下载地址为空
            if (strURL == null || strURL.isEmpty()) {
                return false;
            }
            //创建文件夹
            String[] dirNames = fullpath.replace("/", "@").split("@");
            String dirName = "";
            for (int i = 1; i < dirNames.length - 1; i++) {
                dirName += "/" + dirNames[i];
            }
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(fullpath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // 开始下载
            HttpsURLConnection conn = (HttpsURLConnection) (new URL(strURL)).openConnection();
            conn.connect();
            String filename = "";
            try {
                Map headers = conn.getHeaderFields();
                if (headers != null) {
                    Set keys = headers.keySet();
                    if (keys != null) {
                        Iterator keysite = keys.iterator();
                        boolean filefind = false;
                        while (keysite.hasNext() && !filefind) {
                            List valuelist = (List) headers.get(keysite.next());
                            for (Object o : valuelist) {
                                String value = (String) o;
                                // 按 GBK 重新解码响应头的值
                                try {
                                    value = new String(value.getBytes("ISO-8859-1"), "GBK");
                                    int site = value.indexOf("filename");
                                    if (site >= 0) {
                                        value = value.substring(site + "filename".length());
                                        value = value.substring(value.indexOf("=") + 1);
                                        filename = value;
                                        filefind = true;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }
                }
                if (filename == null || "".equals(filename)) {
                    filename = strURL.substring(strURL.lastIndexOf("/") + 1);
                }
            } catch (Exception e) {
                filename = "";
            }
            long filesize = conn.getContentLength();
            if (handler != null) {
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putLong("length", filesize);
                bundle.putString("filename", filename);
                message.setData(bundle);
                handler.sendMessage(message);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 10];
            int len = 0;
            try (InputStream inputs = conn.getInputStream()) {
                while (canload && (len = inputs.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putLong("progress", baos.size());
                        bundle.putLong("length", filesize);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            } finally {
                // Releases the connection whether reading finished, was stopped or threw.
                conn.disconnect();
            }
            // 下载被停止,未读到流末尾
            if (len != -1) {
                return false;
            }
            byte[] data = baos.toByteArray();
            try (FileOutputStream cfile = new FileOutputStream(file)) {
                cfile.write(data);
            }
            baos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called on the Handler's thread with the URL and path first given, and with false after both
     * attempts fail.
     */
    public static interface FileCallBack {
        public void fileLoaded(boolean loaded, String fileUrl, String filePath);
    }

    /**
     * fileLength comes once before the body, and fileProgress follows after each chunk with the
     * total length first and then the bytes received so far.
     */
    public static interface FileProgressCallBack extends FileCallBack {
        public void fileLength(String fileName, long length);

        public void fileProgress(long length, long progress);
    }
}

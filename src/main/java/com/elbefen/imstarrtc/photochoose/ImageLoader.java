/*
 * Loads images into ImageViews from a memory cache, a disk cache, the network or a local file
 * path, optionally rounded, and reports results through callbacks. The many set...ImageView
 * overloads only fix the isRound flag and the tail, then forward to one of two setAllImageView
 * variants chosen by callback type. setAllImageView tries the caller's SmartMemoryCache under the
 * key image+tail first. It then tries a disk file named from the URL's MD5 plus tail, and
 * otherwise downloads through FileLoader with a Handler that finishes the work on the calling
 * thread. loadImage fetches or decodes without a view, and cleanImageCache deletes the disk file
 * that setAllImageView builds for a URL.
 */
package com.elbefen.imstarrtc.photochoose;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.elbefen.imstarrtc.helper.BitmapDispose;
import com.elbefen.imstarrtc.helper.DataDispose;
import com.elbefen.imstarrtc.helper.FileLoader;

import java.io.File;

/**
 * Holds only static methods and nested callback types, with no instance state, so all caching
 * lives in the caller-supplied SmartMemoryCache and in the files under path.
 */
public class ImageLoader {

    /**
     * Reports the end of one load: every failure call passes a null bitmap, and url is the image
     * string exactly as given, which lets one shared callback match results to requests.
     */
    public interface ImageCallBack{
        void imageLoaded(boolean isLoaded,String url,Bitmap bitmap);
    }

    /**
     * Adds download progress. Only the network paths fire these: setAllImageView relays handler
     * messages 2 and 3, and loadImage relays FileLoader's progress callback, while cache, disk and
     * local hits go straight to imageLoaded.
     */
    public interface ImageProgressCallBack extends ImageCallBack {
        void imageLength(String fileName,long length);
        void imageProgress(long length,long progress);
    }

    /**
     * Deletes the disk cache file for this image and tail so the next load downloads again; the
     * memory cache is left untouched. The path built here must stay identical to the one in
     * setAllImageView or the wrong file is targeted. Returns true whether or not a file existed or
     * was removed, and false only when an exception is thrown, for example on a null image.
     */
    public static boolean cleanImageCache(String image,String path,String tail){
        try {
            String savePath ="";
            if(image.startsWith("http")){
                // With path "/data/app" and tail "_s" this gives "/data/app/img/imgcache/" + the
                // MD5 + "_s1", so the same URL gets a separate file for each tail.
                savePath = path+"/img/imgcache/" + DataDispose.getStringMD5(image)+tail+"1";
            }
            File imgLoacl=new File(savePath);
            if(imgLoacl.exists()){
                imgLoacl.delete();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Hash variants keep the caller's tail, which is appended both to the memory-cache key and to
     * the disk file name, so one URL loaded with two tails is stored twice.
     */
    public static void setHashRoundImageView(final String image,final ImageView img,final String path,final String tail){
        // Java resolves a bare null to the ImageProgressCallBack overload because that interface
        // extends ImageCallBack and is more specific, so every defaulted call takes the progress
        // variant of setAllImageView.
        setHashRoundImageView(image,img,path,tail,null,null);
    }

    public static void setHashRoundImageView(final String image, final ImageView img,final String path,final String tail,final SmartMemoryCache cache){
        setHashRoundImageView(image,img,path,tail,cache,null);
    }
    public static void setHashRoundImageView(final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageProgressCallBack callback){
        setAllImageView(true,image,img,path,tail,cache,callback);
    }

    public static void setHashRoundImageView(final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageCallBack callback){
        setAllImageView(true,image,img,path,tail,cache,callback);
    }

    public static void setHashImageView(final String image,final ImageView img,final String path,final String tail){
        setHashImageView(image,img,path,tail,null,null);
    }

    public static void setHashImageView(final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache){
        setHashImageView(image, img, path, tail, cache, null);
    }

    public static void setHashImageView(final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageProgressCallBack callback) {
        setAllImageView(false, image, img, path, tail, cache, callback);
    }
    public static void setHashImageView(final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageCallBack callback) {
        setAllImageView(false, image, img, path, tail, cache, callback);
    }


    /**
     * Non-Hash variants fix tail to "", so the cache key is the image string itself and the file
     * name ends in the MD5 followed by "1".
     */
    public static void setRoundImageView(final String image,final ImageView img,final String path){
        setRoundImageView(image,img,path,null,null);
    }

    public static void setRoundImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache){
        setRoundImageView(image,img,path,cache,null);
    }
    public static void setRoundImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache, final ImageProgressCallBack callback){
        setAllImageView(true,image,img,path,"",cache,callback);
    }

    public static void setRoundImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache, final ImageCallBack callback){
        setAllImageView(true,image,img,path,"",cache,callback);
    }

    public static void setImageView(final String image,final ImageView img,final String path){
        // As at the Hash overloads, the two nulls select the ImageProgressCallBack chain.
        setImageView(image, img, path, null, null);
    }

    public static void setImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache){
        setImageView(image, img, path, cache, null);
    }

    public static void setImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache, final ImageProgressCallBack callback) {
        setAllImageView(false, image, img, path, "", cache, callback);
    }
    public static void setImageView(final String image,final ImageView img,final String path,final SmartMemoryCache cache, final ImageCallBack callback) {
        setAllImageView(false, image, img, path, "", cache, callback);
    }

    /**
     * isRound true shows the bitmap rounded. Must run on a thread with a Looper, because new
     * Handler() binds to the calling thread's Looper. That is also the thread where the download
     * result touches the ImageView.
     */
    public static void setAllImageView(boolean isRound,final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageProgressCallBack callback){
        // An exception escaping any branch below is printed by the outer catch, and the caller
        // then gets no callback.
        try {
            if (image != null && image.isEmpty() == false) {
                // The memory cache holds the unrounded bitmap, so rounding is redone on every hit,
                // and a round view and a square view share one entry. A hit sets the view and
                // fires no callback, and this branch expects img to be non-null.
                if (cache != null && cache.get(image + tail) != null) {
                    if (isRound == true) {
                        img.setImageBitmap(BitmapDispose.toRoundBitmap(cache.get(image + tail)));
                    } else {
                        img.setImageBitmap(cache.get(image + tail));
                    }
                } else if (image.startsWith("http://")) {
                    final String savePath = path + "/img/imgcache/" + DataDispose.getStringMD5(image) + tail + "1";
                    File imgLoacl = new File(savePath);
                    // A missing file starts a download; an existing one is decoded right away on
                    // the calling thread in the else branch.
                    if (!imgLoacl.exists()) {
                        Log.e("tag","savePath="+savePath+" no exists");
                        // The anonymous handler captures savePath, image, img, cache, callback and
                        // isRound, which is why they are final parameters.
                        Handler mainHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    // Codes sent by FileLoader: 1 makes this decode the file, 4
                                    // reports failure, 2 carries "filename" and "length" in the
                                    // Bundle, and 3 carries "length" and "progress".
                                    switch (msg.what) {
                                        case 1:{
                                            // A null decode means the downloaded file is unusable,
                                            // so it is deleted; otherwise the next call would find
                                            // it on disk and skip the download.
                                            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);
                                            if(bitmap==null){
                                                new File(savePath).delete();
                                                if(callback!=null){
                                                    callback.imageLoaded(false,image,bitmap);
                                                }
                                                return;
                                            }
                                            // In the download path the callback fires before the
                                            // view is set, the reverse of the disk-hit branch
                                            // below.
                                            if (callback != null) {
                                                callback.imageLoaded(true, image,bitmap);
                                            }
                                            if (img != null) {
                                                if (isRound == true) {
                                                    img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                                } else {
                                                    img.setImageBitmap(bitmap);
                                                }
                                                if (cache != null) {
                                                    cache.put(image + tail, bitmap);
                                                }
                                            }
                                        }
                                        break;
                                        case 4: {
                                            if(callback!=null) {
                                                callback.imageLoaded(false, image,null);
                                            }
                                        }
                                        break;
                                        case 2:{
                                            if(callback!=null){
                                                callback.imageLength(msg.getData().getString("filename"),msg.getData().getLong("length"));
                                            }
                                        }
                                        break;
                                        case 3:{
                                            if(callback!=null){
                                                callback.imageProgress(msg.getData().getLong("length"),msg.getData().getLong("progress"));
                                            }
                                        }
                                        break;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }catch (OutOfMemoryError e){
                                    e.printStackTrace();
                                }

                            }
                        };
                        FileLoader fileloader = new FileLoader();
                        // The last argument is true here, while the ImageCallBack variant passes
                        // false and handles only codes 1 and 4.
                        fileloader.threadLoadFile(image, savePath, mainHandler, true);
                        Log.e("tag","imageLoadeding"+image+"  "+savePath);
                    } else {
                        // Synchronous decode of the cached file; a file that fails to decode is
                        // deleted so the next call downloads it again.
                        Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);;
                        if(bitmap==null){
                            imgLoacl.delete();
                            if(callback!=null){
                                callback.imageLoaded(false,image,bitmap);
                            }
                        }else {
                            // As in the download path, a null view gets the bitmap through the
                            // callback alone and fills no memory cache.
                            if (img != null) {
                                if (isRound == true) {
                                    img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                } else {
                                    img.setImageBitmap(bitmap);
                                }
                                if (cache != null) {
                                    cache.put(image + tail, bitmap);
                                }
                            }
                            if (callback != null) {
                                callback.imageLoaded(true, image, bitmap);
                            }
                        }
                    }
                }else if(image.startsWith("https://")) {
                    final String savePath = path + "/img/imgcache/" + DataDispose.getStringMD5(image) + tail + "1";
                    File imgLoacl = new File(savePath);
                    // Same message handling as the http handler above, bound to the calling
                    // thread.
                    Handler mainHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    case 1:{
                                        Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);
                                        if(bitmap==null){
                                            new File(savePath).delete();
                                            if(callback!=null){
                                                callback.imageLoaded(false,image,bitmap);
                                            }
                                            return;
                                        }
                                        if (callback != null) {
                                            callback.imageLoaded(true, image,bitmap);
                                        }
                                        if (img != null) {
                                            if (isRound == true) {
                                                img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                            } else {
                                                img.setImageBitmap(bitmap);
                                            }
                                            if (cache != null) {
                                                cache.put(image + tail, bitmap);
                                            }
                                        }
                                    }
                                    break;
                                    case 4: {
                                        if(callback!=null) {
                                            callback.imageLoaded(false, image,null);
                                        }
                                    }
                                    break;
                                    case 2:{
                                        if(callback!=null){
                                            callback.imageLength(msg.getData().getString("filename"),msg.getData().getLong("length"));
                                        }
                                    }
                                    break;
                                    case 3:{
                                        if(callback!=null){
                                            callback.imageProgress(msg.getData().getLong("length"),msg.getData().getLong("progress"));
                                        }
                                    }
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }catch (OutOfMemoryError e){
                                e.printStackTrace();
                            }

                        }
                    };
                            FileLoader fileloader = new FileLoader();
                        // Passes the same true flag as the http branch.
                        fileloader.threadLoadFile_https(image, savePath, mainHandler, true);
                }else {
                    // Any other string is treated as a local file path and decoded synchronously.
                    // On failure the file is left in place, unlike the cache files above, and a
                    // success is cached under the path plus tail.
                    File imgLoacl = new File(image);
                    Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(image,1024);
                    if(bitmap==null){
                        if(callback!=null){
                            callback.imageLoaded(false,image,bitmap);
                        }
                    } else {
                        if (img != null) {
                            if (isRound == true) {
                                img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                            } else {
                                img.setImageBitmap(bitmap);
                            }
                            if (cache != null) {
                                cache.put(image + tail, bitmap);
                            }
                        }
                        if (callback != null) {
                            callback.imageLoaded(true, image, bitmap);
                        }
                    }
                }
            }else{
                // A null or empty image reports failure with image as given, which may itself be
                // null.
                if(callback!=null){
                    callback.imageLoaded(false,image,null);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Same flow as the ImageProgressCallBack variant, except for the loader calls. http passes
     * false, and the https branch also uses threadLoadFile rather than threadLoadFile_https. The
     * handler reacts only to codes 1 and 4, so any length or progress messages are dropped.
     */
    public static void setAllImageView(boolean isRound,final String image,final ImageView img,final String path,final String tail,final SmartMemoryCache cache, final ImageCallBack callback){
        try {
            if (image != null && image.isEmpty() == false) {
                // On a cache hit the view is set from the unrounded cached bitmap and no callback
                // fires.
                if (cache != null && cache.get(image + tail) != null) {
                    if (isRound == true) {
                        img.setImageBitmap(BitmapDispose.toRoundBitmap(cache.get(image + tail)));
                    } else {
                        img.setImageBitmap(cache.get(image + tail));
                    }
                } else if (image.startsWith("http://")) {
                    // Same file naming as cleanImageCache, so that method can remove what this
                    // branch writes.
                    final String savePath = path + "/img/imgcache/" + DataDispose.getStringMD5(image) + tail + "1";
                    File imgLoacl = new File(savePath);
                    if (!imgLoacl.exists()) {
                        Handler mainHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    switch (msg.what) {
                                        case 1:{
                                            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);
                                            // Deleting a file that fails to decode forces a fresh
                                            // download next time instead of a repeated failure.
                                            if(bitmap==null){
                                                new File(savePath).delete();
                                                if(callback!=null){
                                                    callback.imageLoaded(false,image,bitmap);
                                                }
                                                return;
                                            }
                                            // The callback runs before the view update, matching
                                            // the progress variant's download path.
                                            if (callback != null) {
                                                callback.imageLoaded(true, image,bitmap);
                                            }
                                            if (img != null) {
                                                if (isRound == true) {
                                                    img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                                } else {
                                                    img.setImageBitmap(bitmap);
                                                }
                                                if (cache != null) {
                                                    cache.put(image + tail, bitmap);
                                                }
                                            }
                                        }
                                        break;
                                        case 4: {
                                            if(callback!=null) {
                                                callback.imageLoaded(false, image,null);
                                            }
                                        }
                                        break;
                                    }
                                } catch (Exception ex) {
                                    // The outer try does not cover this code, because it runs
                                    // later when the message arrives, so this catch is the only
                                    // guard here.
                                    ex.printStackTrace();
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        FileLoader fileloader = new FileLoader();
                        // Passes false here, where the progress variant passes true.
                        fileloader.threadLoadFile(image, savePath, mainHandler, false);
                    } else {
                        // Cached file present: decode now and set the view before the callback
                        // fires.
                        Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);;
                        if(bitmap==null){
                            imgLoacl.delete();
                            if(callback!=null){
                                callback.imageLoaded(false,image,bitmap);
                            }
                        }else {
                            if (img != null) {
                                if (isRound == true) {
                                    img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                } else {
                                    img.setImageBitmap(bitmap);
                                }
                                if (cache != null) {
                                    cache.put(image + tail, bitmap);
                                }
                            }
                            if (callback != null) {
                                callback.imageLoaded(true, image, bitmap);
                            }
                        }
                    }
                }else if(image.startsWith("https://")) {
                    // No disk-existence check in this branch either, so each call without a memory
                    // hit downloads again.
                    final String savePath = path + "/img/imgcache/" + DataDispose.getStringMD5(image) + tail + "1";
                    File imgLoacl = new File(savePath);
                    Handler mainHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    case 1:{
                                        Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(savePath,1024);
                                        if(bitmap==null){
                                            new File(savePath).delete();
                                            if(callback!=null){
                                                callback.imageLoaded(false,image,bitmap);
                                            }
                                            return;
                                        }
                                        if (callback != null) {
                                            callback.imageLoaded(true, image,bitmap);
                                        }
                                        if (img != null) {
                                            if (isRound == true) {
                                                img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                            } else {
                                                img.setImageBitmap(bitmap);
                                            }
                                            if (cache != null) {
                                                cache.put(image + tail, bitmap);
                                            }
                                        }
                                    }
                                    break;
                                    case 4: {
                                        if(callback!=null) {
                                            callback.imageLoaded(false, image,null);
                                        }
                                    }
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } catch (OutOfMemoryError ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    FileLoader fileloader = new FileLoader();
                    // Uses threadLoadFile, not the https-specific loader that the progress variant
                    // calls.
                    fileloader.threadLoadFile(image, savePath, mainHandler, false);
                }else {
                    // Local path: decoded synchronously, and nothing is deleted on failure.
                    File imgLoacl = new File(image);
                    Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(image,1024);
                    if(bitmap==null){
                        if(callback!=null){
                            callback.imageLoaded(false,image,bitmap);
                        }
                    } else {
                        if (img != null) {
                            if (isRound == true) {
                                img.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                            } else {
                                img.setImageBitmap(bitmap);
                            }
                            if (cache != null) {
                                cache.put(image + tail, bitmap);
                            }
                        }
                        if (callback != null) {
                            callback.imageLoaded(true, image, bitmap);
                        }
                    }
                }
            }else{
                // Null or empty image reports failure with a null bitmap.
                if(callback!=null){
                    callback.imageLoaded(false,image,null);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Returns whatever FileLoader.loadNetFile reports and does no decode; no http check is made,
     * so any string is passed to the loader as is.
     */
    public static boolean loadImage(final String image, final String savePath) {
        FileLoader fileloader = new FileLoader();
        return fileloader.loadNetFile(image,savePath);
    }

    public static boolean loadImage(final String image, final String savePath,final ImageCallBack callback) {
        if(image.toLowerCase().startsWith("http")) {
            FileLoader fileloader = new FileLoader();
            fileloader.loadNetFile(image, savePath, new FileLoader.FileCallBack() {
                @Override
                public void fileLoaded(boolean isLoaded, String url, String localPath) {
                    try {
                        if (isLoaded) {
                            // Decodes the file that FileLoader reports in localPath, not savePath.
                            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(localPath,1024);
                            // A null decode still arrives here with isLoaded true, unlike
                            // setAllImageView, which reports false and deletes the file.
                            callback.imageLoaded(isLoaded, url, bitmap);
                        }else{
                            callback.imageLoaded(isLoaded, url, null);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        callback.imageLoaded(false, url, null);
                    }
                }
            });
        }else{
            File imgLoacl = new File(image);
            // Non-http strings are decoded on the calling thread, and the callback runs before
            // this method returns.
            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(image,1024);
            if(bitmap!=null){
                callback.imageLoaded(true,image,bitmap);
            }else{
                callback.imageLoaded(false,image,bitmap);
            }
        }
        return true;
    }



    /**
     * Works like the ImageCallBack version, but also relays FileLoader's length and progress
     * events. callback is null-checked on the network path only; the local branch below still
     * calls it unchecked.
     */
    public static boolean loadImage(final String image, final String savePath,final ImageProgressCallBack callback) {
        if(image.toLowerCase().startsWith("http")) {
            FileLoader fileloader = new FileLoader();
            fileloader.loadNetFile(image, savePath, new FileLoader.FileProgressCallBack() {
                @Override
                public void fileLoaded(boolean isLoaded, String url, String localPath) {
                    try {
                        if (isLoaded) {
                            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(localPath,1024);
                           // As in the other overload, isLoaded stays true even if the decode
                           // returns null.
                           if(callback!=null) callback.imageLoaded(isLoaded, url, bitmap);
                        }else{
                            if(callback!=null) callback.imageLoaded(isLoaded, url, null);
                        }
                    } catch (OutOfMemoryError e) {
                        // No callback is made after an OutOfMemoryError.
                        e.printStackTrace();
                    }catch (Exception e) {
                        if(callback!=null) callback.imageLoaded(false, url, null);
                    }
                }

                @Override
                public void fileLength(String url, long length) {
                    if (callback != null) {
                        callback.imageLength(url,length);
                    }
                }

                @Override
                public void fileProgress(long length, long progress) {
                    if (callback != null) {
                        callback.imageProgress(length,progress);
                    }
                }
            });
        }else{
            File imgLoacl = new File(image);
            // Local decode on the calling thread with the same width argument of 1024 as every
            // other path.
            Bitmap bitmap =  BitmapDispose.getBitmapWithWidth(image,1024);
            if(bitmap!=null){
                callback.imageLoaded(true,image,bitmap);
            }else{
                callback.imageLoaded(false,image,bitmap);
            }
        }
        // The return value never reflects the outcome; callers must rely on the callback.
        return true;
    }

}

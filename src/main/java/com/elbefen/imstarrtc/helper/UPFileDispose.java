/*
 * Uploads one chat attachment (a picture, a voice clip, or any other file, which is treated as a
 * video) for a single message, shows its progress, and turns the returned server paths into a chat
 * message. Callers set the path, type, position and listener, then call setImagePath, which may
 * start startUPLoad, or initData for paths that are already remote. Network callbacks only post
 * codes to the handler. The handler updates upLoadType, stores it in CoreDB under msgId, notifies
 * the ImageInterface and, on success, builds the message through the owning C2CActivity. Clicking
 * the image marks the message read and opens a video or image preview.
 */
package com.elbefen.imstarrtc.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.activity.Activity_Main_IM;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.photochoose.ImgPreview;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;
import com.elbefen.imstarrtc.video.Activity_Video_View;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPFileDispose {
    public Activity activity;
    public ImageView user_auth_img;
    public TextView uploadimg_progress_tv;
    TextView prompt_tv;
    /**
     * Message codes for the handler; each one matches a case in handleMessage.
     */
    private final int HANDLER_SHOW_TOAST = 1;
    private final int HANDLER_UPLOAD_PRESGRES = 2;
    private final int HANDLER_UPLOAD_FAIL = 3;
    private final int HANDLER_UPLOAD_SUCCESS = 4;
    private final int HANDLER_UPLOAD_STATE = 5;
    public String toastStr = "";
    String promptStr;
    /**
     * JSON sent as the read receipt when the image is clicked; setMsgJO replaces it.
     */
    JSONObject msgJOAdapter = new JSONObject();
    int filePosition = 0;
    String imgPath = "";//选择的图片的存放路径
    String filePath = "";//选择的文件的存放路径
    public String upImgUrl = "";//上传以后返回的URL
    /**
     * Server paths parsed from the upload response; index 0 is read as the main file and index 1
     * as the video cover, matching the order of the upload list.
     */
    JSONArray upImgUrlJA = new JSONArray();
    public int upLoadType = 0;//记录上传状态 ,0: 未上传,1: 正在上传,2: 上传成功,3: 上传失败
    public String fileType = "";
    public static final int OPEN_DEFAULT = 0;//默认状态
    public static final int OPEN_IDCARD_ON = 1;//身份证正面
    public static final int OPEN_IDCARD_BACK = 2;//身份证背面
    public static final int OPEN_BANK_ON = 3;//银行
    public static final int OPEN_BUSINESS = 4;//营业执照
    public static final int OPEN_DRIVER = 5;
    public String msgId = "";
    ImageInterface imageInterface;
    /**
     * Last progress value from the upload, read by the progress case of the handler.
     */
    long upLoadProgress = 0;
    UPLoadRunnable upLoadRunnable;
    C2CActivity context_C2CActivity;

    @SuppressLint("InflateParams")
    Handler handler = new Handler() {

        // Runs the view and listener side of each upload step, so network callbacks never touch
        // views directly. The success and failure cases re-post STATE, so the new upLoadType
        // reaches the listener and CoreDB only after the current message is done.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SHOW_TOAST:
                    Toast.makeText(activity, toastStr,
                            Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_UPLOAD_STATE:
                    if (imageInterface != null)
                        imageInterface.uploadState(msgId, upLoadType, filePosition);
                    CoreDB.updateMessageSendStatus(msgId, "" + upLoadType);
                    break;
                case HANDLER_UPLOAD_SUCCESS:
                    if (uploadimg_progress_tv != null)
                        uploadimg_progress_tv.setVisibility(View.GONE);
                    // 2 means uploaded; the STATE message stores it before the chat message is
                    // built.
                    upLoadType = 2;
                    handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
                    if (imageInterface != null) {
                        // sendMsg reads upImgUrlJA, which Result fills before it posts SUCCESS.
                        MessageBean messageBean = sendMsg(true);
                        if (messageBean == null) {//消息未能生成,按失败处理
                            handler.sendEmptyMessage(HANDLER_UPLOAD_FAIL);
                            break;
                        }
                        imageInterface.result(true, filePosition, messageBean);
                    }
                    break;
                case HANDLER_UPLOAD_FAIL:
                    toastStr = "上传失败";
                    handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                    if (uploadimg_progress_tv != null)
                        uploadimg_progress_tv.setText("");
                    // 3 means failed; the listener gets a null message.
                    upLoadType = 3;
                    handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
                    if (imageInterface != null)
                        imageInterface.result(false, filePosition, null);
                    break;
                case HANDLER_UPLOAD_PRESGRES:
                    if (uploadimg_progress_tv != null)
                        uploadimg_progress_tv.setText(upLoadProgress + "%");
                    break;
                default:
                    break;
            }
        }

    };

    public UPFileDispose(C2CActivity context_C2CActivity, String msgId, ImageView user_auth_img, TextView uploadimg_progress_tv) {
        this.context_C2CActivity = context_C2CActivity;
        // Toasts and previews are launched from the static main context, not from the C2CActivity
        // passed in.
        this.activity = (Activity) Activity_Main_IM.mainContext;

        this.msgId = msgId;
        this.user_auth_img = user_auth_img;
        this.uploadimg_progress_tv = uploadimg_progress_tv;
        if (uploadimg_progress_tv != null)
            uploadimg_progress_tv.setVisibility(View.GONE);
    }

    public void addListener() {
        user_auth_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finds the first incoming, unread message with this msgId, sends the read receipt
                // and marks it read locally, so a second click does not send it again.
                for (int i = 0; i < context_C2CActivity.mDatas.size(); i++){
                    if (context_C2CActivity.mDatas.get(i).getMsgId().equals(msgId) && !context_C2CActivity.mDatas.get(i).getFromId().equals(MLOC.userId) && context_C2CActivity.mDatas.get(i).getIsRead() == 0){
                        context_C2CActivity.sendMsgIsRead(msgJOAdapter.toString());

                        context_C2CActivity.mDatas.get(i).setIsRead(1);
                        break;
                    }
                }
                    // Picks the viewer: type "short" opens the video player, an http path goes
                    // through viewImage to drop the _256 suffix, and anything else is previewed as
                    // a local file.
                    if (AppHelperBase.getFileType(filePath).equals("short")){
                        Intent intent = new Intent(activity, Activity_Video_View.class);
                        intent.putExtra("videoUrl", filePath);
                        activity.startActivity(intent);
                    } else if (filePath.startsWith("http")) {
                        viewImage(filePath);
                    } else {
                            Intent intent = new Intent();
                            intent.setClass(activity, ImgPreview.class);
                            intent.putExtra("pos", 0);
                            ArrayList<String> imagePathList = new ArrayList<>();
                            imagePathList.add(filePath);
                            intent.putExtra("imgPath", imagePathList);
                            intent.putExtra("savePath", AppFileSystem.savePath);
                            intent.putExtra("dialogStyle",
                                    190);
                            activity.startActivity(intent);
                    }
                }
        });
    }

    /**
     * 设置提示下方的文字
     */
    public void setPrompt(TextView prompt_tv, String promptStr) {
        this.prompt_tv = prompt_tv;
        this.promptStr = promptStr;
        prompt_tv.setText(promptStr);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 设置适配器上的位置
     */
    public void setPosition(int position) {
        this.filePosition = position;
    }

    /**
     * 设置消息
     */
    public void setMsgJO(JSONObject msgJO) {
        this.msgJOAdapter = msgJO;
    }

    /**
     * 查看大图
     */
    public void viewImage(String path) {
        // Strips a _256 suffix before the extension, e.g. "img_256.png" becomes "img.png". The
        // preview only opens when the path has a dot after its first character; otherwise nothing
        // happens.
        try {
            String houzhui = "", weizhui = "";
            if (path.lastIndexOf(".") > 0) {
                houzhui = path.substring(path.lastIndexOf("."), path.length());
                weizhui = path.substring(0, path.lastIndexOf("."));
            }
            if (weizhui.endsWith("_256")) {
                weizhui = weizhui.substring(0,
                        weizhui.length() - "_256".length());
                path = weizhui + houzhui;
            }
            if (weizhui.length() > 0 && houzhui.length() > 0) {
                Intent intent = new Intent();
                intent.setClass(activity, ImgPreview.class);
                intent.putExtra("pos", 0);
                ArrayList<String> imagePathList = new ArrayList<>();
                imagePathList.add(path);
                intent.putExtra("imgPath", imagePathList);
                intent.putExtra("savePath", AppFileSystem.savePath);
                intent.putExtra("dialogStyle",
                        190);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据传入的路径初始化数据
     */
    public void initData(Context context, String path, ImageView user_auth_img) {
        // Only http paths are handled: they count as already uploaded (state 2). Any other path
        // leaves the object unchanged.
        if (path.startsWith("http")) {
            if (uploadimg_progress_tv != null)
                uploadimg_progress_tv.setVisibility(View.GONE);
            upLoadType = 2;
            handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
            // The stored URL and filePath drop the _256 suffix, while the image view still loads
            // the path as given.
            upImgUrl = delete_256img(path);
            filePath = delete_256img(path);
            ImageLoader.setImageView(path, user_auth_img, AppFileSystem.savePath);
            if (prompt_tv != null)
                prompt_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除图片路径的后缀
     *
     * @param path : 原图路径
     * @return :删除好的路径
     */
    public static String delete_256img(String path) {
        // Same suffix trimming as viewImage, e.g. "a/b_256.jpg" becomes "a/b.jpg". A path with no
        // dot after its first character, or with no _256 before the dot, is returned unchanged.
        try {
            String houzhui = "", weizhui = "";
            if (path.lastIndexOf(".") > 0) {
                houzhui = path.substring(path.lastIndexOf("."), path.length());
                weizhui = path.substring(0, path.lastIndexOf("."));
            }
            if (weizhui.endsWith("_256")) {
                weizhui = weizhui.substring(0, weizhui.length() - "_256".length());
                path = weizhui + houzhui;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * upload_state uses the same codes as upLoadType. "0" or empty starts an upload, but only for
     * sent messages. "1" only shows the progress text and starts nothing. "2" marks the message as
     * done, and "3" changes nothing.
     */
    public void setImagePath(boolean isSend, String relativePath, String absolutePath, String upload_state, ImageView user_auth_img) {
        // relativePath becomes filePath, which is used for the upload and the message;
        // absolutePath is only used for display.
        this.filePath = relativePath;
        if (user_auth_img != null && !absolutePath.isEmpty())
            ImageLoader.setImageView(absolutePath, user_auth_img, AppFileSystem.savePath);
        if (prompt_tv != null)
            prompt_tv.setVisibility(View.VISIBLE);
        if (upload_state.equals("0") || upload_state.isEmpty()) {
            if (isSend) {
                if (uploadimg_progress_tv != null)
                    uploadimg_progress_tv.setVisibility(View.VISIBLE);
                startUPLoad();
            }
        } else if (upload_state.equals("1")) {
            if (uploadimg_progress_tv != null)
                uploadimg_progress_tv.setVisibility(View.VISIBLE);
        } else if (upload_state.equals("2")) {
            if (uploadimg_progress_tv != null)
                uploadimg_progress_tv.setVisibility(View.GONE);
            upLoadType = 2;
            handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
        } else if (upload_state.equals("3")) {
            //上传失败
        }
    }

    /**
     * 开始上传图片
     */
    public void startUPLoad() {
        try {
            // Marks the upload as running and clears the results of any earlier attempt before the
            // upload list is built.
            upLoadType = 1;
            handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
            upImgUrl = "";
            upImgUrlJA = new JSONArray();
            JSONArray imgList_JA = new JSONArray();
            // Pictures wider than 2048 px are decoded at width 2048 and saved as a quality-85 JPEG
            // in the cache. filePath then points to that copy, so the message refers to it; e.g. a
            // 4000 px wide photo is sent as a 2048 px copy.
            if (AppHelperBase.getFileType(filePath).equals("pic")) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;//只加载图片的信息
                BitmapFactory.decodeFile(filePath, opt);//获取图片尺寸
                int imgW = opt.outWidth;
                if (imgW > 2048) {
                    Bitmap b = BitmapDispose.getBitmapWithWidth_qdd(filePath, 2048);
                    filePath = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                            + ".jpg";
                    BitmapDispose.saveBitmap_JPEG(filePath, b, 85);
                    b.recycle();
                }
                imgList_JA.put(filePath);
            } else if (AppHelperBase.getFileType(filePath).equals("voice")) {
                imgList_JA.put(filePath);
            } else {
                // Any type other than pic or voice is treated as a video. A frame near 1 µs is
                // saved as a quality-10 JPEG and uploaded after the video, so the list is [video,
                // cover].
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                Bitmap bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                retriever.release();
                String path = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                        + "short.jpg";
                BitmapDispose.saveBitmap_JPEG(path, bitmap, 10);
                bitmap.recycle();
                imgList_JA.put(filePath);
                imgList_JA.put(path);
            }

            // Both callbacks only post handler codes; all view and listener work happens in
            // handleMessage.
            RetrofitHelper.retrofit_upload_files(imgList_JA, new RetrofitHelper.RetrofitResultInterface() {
                @Override
                public void Progress(long progress) {
                    upLoadProgress = progress;
                    handler.sendEmptyMessage(HANDLER_UPLOAD_PRESGRES);
                }

                @Override
                public void Result(boolean isOK, int code, String result, String mess, String url) {
                    try {
                        // Success depends on code 200 alone. If decoding or parsing throws, the
                        // code falls through to the failure post.
                        String res = NetInterfaceLayer.des3.decode(result);
                        if (code == 200) {

                            upImgUrlJA = new JSONArray(res);
                            upImgUrl = upImgUrlJA.getString(0);
                            Log.e("tag", "upImgUrl=" + upImgUrl);
                            handler.sendEmptyMessage(HANDLER_UPLOAD_SUCCESS);
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.sendEmptyMessage(HANDLER_UPLOAD_FAIL);
                }
            });
        } catch (Exception e) {
            // Errors while the list is being prepared, such as an unreadable file, are reported as
            // a failed upload.
            e.printStackTrace();
            handler.sendEmptyMessage(HANDLER_UPLOAD_FAIL);
        }
    }

    /**
     * Runs the same steps as startUPLoad, but checks isStop. After stop, progress updates are
     * dropped, and a stop during file preparation skips the network call.
     */
    public class UPLoadRunnable implements Runnable {
        boolean isStop = false;

        public void stop() {// 停止上传线程
            isStop = true;
            // 0 means not uploaded; it is stored through the STATE message.
            upLoadType = 0;
            handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
        }

        @Override
        public void run() {
            try {
                upLoadType = 1;
                handler.sendEmptyMessage(HANDLER_UPLOAD_STATE);
                upImgUrl = "";
                upImgUrlJA = new JSONArray();
                JSONArray imgList_JA = new JSONArray();
                if (AppHelperBase.getFileType(filePath).equals("pic")) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;//只加载图片的信息
                    BitmapFactory.decodeFile(filePath, opt);//获取图片尺寸
                    int imgW = opt.outWidth;
                    if (imgW > 2048) {
                        Bitmap b = BitmapDispose.getBitmapWithWidth_qdd(filePath, 2048);
                        filePath = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                                + ".jpg";
                        BitmapDispose.saveBitmap_JPEG(filePath, b, 85);
                        b.recycle();
                    }
                    imgList_JA.put(filePath);
                } else if (AppHelperBase.getFileType(filePath).equals("voice")) {
                    imgList_JA.put(filePath);
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePath);
                    Bitmap bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    retriever.release();
                    String path = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                            + "short.jpg";
                    BitmapDispose.saveBitmap_JPEG(path, bitmap, 10);
                    bitmap.recycle();
                    imgList_JA.put(filePath);
                    imgList_JA.put(path);
                }

                if (isStop)
                    return;

                RetrofitHelper.retrofit_upload_files(imgList_JA, new RetrofitHelper.RetrofitResultInterface() {
                    @Override
                    public void Progress(long progress) {
                        if (isStop)
                            return;

                        upLoadProgress = progress;
                        handler.sendEmptyMessage(HANDLER_UPLOAD_PRESGRES);
                    }

                    @Override
                    public void Result(boolean isOK, int code, String result, String mess, String url) {
                        try {
                            String res = NetInterfaceLayer.des3.decode(result);
                            if (code == 200) {

                                upImgUrlJA = new JSONArray(res);
                                upImgUrl = upImgUrlJA.getString(0);
                                Log.e("tag", "upImgUrl=" + upImgUrl);
                                handler.sendEmptyMessage(HANDLER_UPLOAD_SUCCESS);
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        handler.sendEmptyMessage(HANDLER_UPLOAD_FAIL);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(HANDLER_UPLOAD_FAIL);
            }
        }
    }

    /**
     * 返回成功,生成聊天消息
     */
    public MessageBean sendMsg(boolean isNeedSend) {
        // Builds the extras for the uploaded file by fileType, then sends them through
        // C2CActivity. It returns null on any exception, and the success handler then treats the
        // upload as failed. An unmatched fileType sends empty extras.
        MessageBean messageBean = null;
        JSONObject msgJO = new JSONObject();
        try {
            JSONObject extrasJO = new JSONObject();
            File file = new File(filePath);
            // The file name is the text after the last '/', e.g. "/x/y/z.jpg" gives "z.jpg"; a
            // path with no '/' is used whole.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            long fileSize = FileDispose.getFileSize(file);
            switch (fileType) {
                case "pic":
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;//只加载图片的信息
                    BitmapFactory.decodeFile(filePath, opt);//获取图片尺寸
                    int imgH = opt.outHeight;
                    int imgW = opt.outWidth;

                    // imageDirection holds width divided by height as text, computed from the
                    // bounds-only decode.
                    String direction = NumAddSubMulDiv.divStr(imgW + "", imgH + "");
                    String thumbPath = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                            + "pic.jpg";
                    // The thumbnail is 300 px wide, saved locally at quality 10. Pictures send
                    // empty thumb_name and thumb_url.
                    Bitmap thumbBitmap = BitmapDispose.getBitmapWithWidth_qdd(filePath, 300);
                    BitmapDispose.saveBitmap_JPEG(thumbPath, thumbBitmap, 10);
                    thumbBitmap.recycle();

                    extrasJO = new JSONObject();
                    // big_url joins MLOC.ipAdd with the first server path.
                    extrasJO.put("big_url", MLOC.ipAdd + upImgUrlJA.optString(0));
                    extrasJO.put("filePath", filePath);
                    extrasJO.put("duration_time", "0");
                    extrasJO.put("file_type", fileType);
                    extrasJO.put("fileName", fileName);
                    extrasJO.put("fileSize", fileSize);
                    extrasJO.put("imageDirection", direction);
                    extrasJO.put("thumb_name", "");
                    extrasJO.put("thumb_url", "");
                    extrasJO.put("thumb_path", thumbPath);
                    break;
                case "short":
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePath);
                    // The cover is regenerated locally for thumb_path. thumb_name and thumb_url
                    // come from the second server path.
                    Bitmap bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    String path = AppFileSystem.savePath + AppFileSystem.imgCache + System.currentTimeMillis()
                            + "short.jpg";
                    BitmapDispose.saveBitmap_JPEG(path, bitmap, 10);
                    String videoHW = NumAddSubMulDiv.divStr(bitmap.getWidth() + "", bitmap.getHeight() + "");
                    bitmap.recycle();
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
                    retriever.release();

                    String thumb_name = upImgUrlJA.optString(1).substring(upImgUrlJA.optString(1).lastIndexOf("/") + 1,
                            upImgUrlJA.optString(1).length());
                    extrasJO = new JSONObject();
                    extrasJO.put("big_url", MLOC.ipAdd + upImgUrlJA.optString(0));
                    extrasJO.put("filePath", filePath);
                    // Converts the duration from ms to whole seconds, e.g. 12500 gives 12. A
                    // missing duration makes Long.valueOf throw, and the method then returns null.
                    extrasJO.put("duration_time", Long.valueOf(duration) / 1000);
                    extrasJO.put("file_type", fileType);
                    extrasJO.put("fileName", fileName);
                    extrasJO.put("fileSize", fileSize);
                    extrasJO.put("imageDirection", videoHW);
                    extrasJO.put("thumb_name", thumb_name);
                    extrasJO.put("thumb_url", MLOC.ipAdd + upImgUrlJA.optString(1));
                    extrasJO.put("thumb_path", path);
                    break;
                case "voice":
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(filePath);
                    player.prepare();
                    // The duration is in ms and /1000 gives whole seconds, e.g. 3900 gives 3.
                    int mFileLength = player.getDuration();
                    player.release();

                    extrasJO = new JSONObject();
                    extrasJO.put("big_url", MLOC.ipAdd + upImgUrlJA.optString(0));
                    extrasJO.put("filePath", filePath);
                    extrasJO.put("duration_time", mFileLength / 1000);
                    extrasJO.put("file_type", fileType);
                    extrasJO.put("fileName", fileName);
                    extrasJO.put("fileSize", fileSize);
                    break;
            }
            // msgId ties the sent message to the placeholder that was shown while uploading.
            messageBean = context_C2CActivity.sendMsg("", msgId, fileType, "", true, true, extrasJO, null);
            Log.e("发送结果 msgId:", msgId + "  big_url:" + MLOC.ipAdd + upImgUrlJA.optString(0));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageBean;
    }

    public void setImgInterface(ImageInterface imageInterface) {
        this.imageInterface = imageInterface;
    }

    /**
     * result fires once the upload finishes with success or failure; uploadState fires on every
     * STATE message.
     */
    public interface ImageInterface {
        void result(boolean isSuccess, int position, MessageBean messageBean);

        void uploadState(String msgId, int upLoadType, int position);
    }

}

/*
 * Sends encrypted form posts and multipart file uploads to the server at MLOC.ipAdd with Retrofit,
 * and reports outcomes through RetrofitResultInterface. Each call builds a fresh Retrofit, runs
 * the JSON payload through NetInterfaceLayer.des3.encode and enqueues the request, so results
 * arrive later in callbacks. Retrofit_SendMsg and Retrofit_CreateGroup add the project tag and
 * then go through Retrofit_Post.
 */
package com.elbefen.imstarrtc.retrofit;

import android.util.Log;
import android.widget.Toast;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.bean.IpModelDataString;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {
    /**
     * On success the callers here pass the server's data as message and its message as extra; on a
     * transport failure message is empty and extra holds the exception text.
     */
    public static interface RetrofitResultInterface {
        public void Result(boolean connect, int code, String message, String extra, String sourceString);

        /**
         * Receives bytes sent times 100 over the total bytes of all files in one upload.
         */
        public void Progress(long progress);
    }

    /**
     * Logs every request and response, bodies included, at error level.
     */
    public static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String back){
            Log.e("RetrofitLog","retrofitBack = "+back);
        }
    }).setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Only Retrofit_Post attaches this client; the upload methods build Retrofit without it, so
     * they get neither these 20-second timeouts nor the logging.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .writeTimeout(20,TimeUnit.SECONDS)
            .build();

    public static void retrofit_upload_files(JSONArray filesPath,RetrofitResultInterface retrofitResultInterface){
        JSONObject slfJo=new JSONObject();
        // One-element arrays let the anonymous callback update these counters.
        long[] oldRecord = new long[]{0};
        long[] allLength = new long[]{0};
        try {
            slfJo.put("project",MLOC.projectTag);
            slfJo.put("type","normal");
            slfJo.put("user_id",MLOC.userId);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MLOC.ipAdd)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            RetrofitCallback<IpModelDataString> callBack = new RetrofitCallback<IpModelDataString>() {
                @Override
                public void onSuccess(Call<IpModelDataString> call, Response<IpModelDataString> response) {
                    // Passes the body's code, its data as message, its message as extra and the
                    // path list as sourceString.
                    if(retrofitResultInterface!=null){retrofitResultInterface.Result(true,response.body().getCode(),response.body().getData(),response.body().getMessage(),filesPath.toString());}
                }

                @Override
                public void onLoading(long total, long progress) {
                    // one progress over all files: total and progress are the current file's, the files before count whole
                    long done = oldRecord[0] + progress;
                    // The finished file's size is added only after done is computed. Example:
                    // files of 300 and 700 bytes give allLength 1000; 150 of 300 reports 15, 300
                    // of 300 reports 30 and sets oldRecord to 300, then 350 of 700 reports 65.
                    if (progress == total) oldRecord[0] += total;
                    // The check avoids dividing by zero when all files have length 0, which
                    // File.length also returns for a missing file.
                    if(retrofitResultInterface!=null&&allLength[0]>0)retrofitResultInterface.Progress(done*100/allLength[0]);
                }

                @Override
                public void onFailure(Call<IpModelDataString> call, Throwable t) { if(retrofitResultInterface!=null)retrofitResultInterface.Result(false,0,"",t.getMessage(),""); }
            };

            //map方法
            HashMap<String, RequestBody> params = new HashMap();
            for (int fp = 0; fp < filesPath.length(); fp++) {
                File tempf = new File(filesPath.optString(fp));
                // The sizes are summed before enqueue, so allLength is complete before any
                // progress arrives.
                allLength[0] += tempf.length();
                RequestBody fileBody=RequestBody.create(MediaType.parse("multipart/form-data"),tempf);
                RequestBody fileWithProgressBody =new FileRequestBody<>(fileBody, callBack);
                // The key closes the name quote and adds a filename attribute, giving a header
                // like name="0file"; filename="a.jpg"; the index prefix keeps keys unique when two
                // files share a name.
                params.put(String.valueOf(fp)+"file\"; filename=\""+tempf.getName(),fileWithProgressBody);
            }
            // The JSON with project, type and user_id travels encoded in a form field named
            // parameter.
            MultipartBody.Part body_parameter = MultipartBody.Part.createFormData("parameter",NetInterfaceLayer.des3.encode(slfJo.toString()));

            UploadFileService uploadFileService = retrofit.create(UploadFileService.class);
            Call<IpModelDataString> call = uploadFileService.uploadFiles(params,body_parameter);
            call.enqueue(callBack);
        } catch (Exception e) {
            // Failures before enqueue are only printed; the callback is never called.
            e.printStackTrace();
        }
    }

    /**
     * Uploads one file with the parameter field and a fixed description part, reporting only
     * through Toasts.
     */
    public static void retrofit_upload_file(String filePath){
        JSONObject slfJo=new JSONObject();
        try {
            slfJo.put("project",MLOC.projectTag);
            slfJo.put("type","normal");
            slfJo.put("user_id",MLOC.userId);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MLOC.ipAdd)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            File file = new File(filePath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "这是一个文件描述");
            RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            //创建MultipartBody.Part
            MultipartBody.Part file_part = MultipartBody.Part.createFormData("file", file.getName(), body);
            MultipartBody.Part parameter_part = MultipartBody.Part.createFormData("parameter",NetInterfaceLayer.des3.encode(slfJo.toString()));
            UploadFileService uploadFileService = retrofit.create(UploadFileService.class);
            Call<IpModelDataString> call = uploadFileService.uploadFile(file_part,parameter_part,requestBody);
            call.enqueue(new Callback<IpModelDataString>() {
                @Override
                public void onResponse(Call<IpModelDataString> call, Response<IpModelDataString> response) {
                    try {
                        String backData = response.body().getData();
                        // Only the log decodes the data; the Toast shows it still encoded.
                        Log.i("返回数据","country："+NetInterfaceLayer.des3.decode(backData));
                        Toast.makeText(MLOC.appContext,backData,Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<IpModelDataString> call, Throwable t) {
                    Toast.makeText(MLOC.appContext,"上传失败: "+t.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the encoded JSON as form field parameter to relateUrl under MLOC.ipAdd; every outcome
     * gets jo.toString() as sourceString.
     */
    public static void Retrofit_Post(JSONObject jo,String relateUrl, RetrofitResultInterface rri){
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MLOC.ipAdd) //设置远程地址
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create()) //设置使用Gson解析
                    .build();
            RetrofitService retrofitService = retrofit.create(RetrofitService.class);
            Call<IpModelDataString> call  = retrofitService.postMethod(relateUrl, NetInterfaceLayer.des3.encode(jo.toString()));

            call.enqueue(new Callback<IpModelDataString>() {
                @Override
                public void onResponse(Call<IpModelDataString> call, Response<IpModelDataString> response) {
                    if(rri!=null) {
                        // Only status 200 counts; any other code reports false with the status
                        // text as both message and extra.
                        if (response.code() == 200) {
                            IpModelDataString body = response.body();
                            rri.Result(true, body.getCode(), body.getData(), body.getMessage(), jo.toString());
                        } else {
                            rri.Result(false, response.code(), response.message(), response.message(), jo.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<IpModelDataString> call, Throwable t) {
                    if(rri!=null){ rri.Result(false,0,"",t.getMessage(),jo.toString()); }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void Retrofit_SendMsg(JSONObject jo, RetrofitResultInterface rri){
        // The tag is put into the caller's own object before posting to api/v0/message.
        try{jo.put("project",MLOC.projectTag);}catch (Exception ex){ex.printStackTrace();}
        Retrofit_Post(jo,"api/v0/message",rri);
    }

    public static void Retrofit_CreateGroup(JSONObject jo, RetrofitResultInterface rri){
        // As above but posting to api/v0/group; a failed put is printed and the request still goes
        // out.
        try{jo.put("project",MLOC.projectTag);}catch (JSONException ex){ex.printStackTrace();}
        Retrofit_Post(jo,"api/v0/group",rri);
    }

    //上传监听
    public interface Upload_Progress_Retrofit{ public void Progress(long Progress); }
}

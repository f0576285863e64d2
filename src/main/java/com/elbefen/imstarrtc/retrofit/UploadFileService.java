/*
 * Declares Retrofit multipart POST endpoints, all but uploadFileWithPartMap on the relative path
 * api/v0/upload under the Retrofit base URL. Parts come in three ways: prebuilt MultipartBody.Part
 * values that carry their own headers, named RequestBody parts, and PartMap maps whose keys become
 * part names. RetrofitHelper uses uploadFile for one file and uploadFiles for several.
 */
package com.elbefen.imstarrtc.retrofit;

import com.elbefen.imstarrtc.bean.IpModelDataString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public interface UploadFileService {

    String uploadIpAddress = "api/v0/upload";

    @Multipart
    @POST(uploadIpAddress)
    Call<String> uploadFile2(
            @Part("description") RequestBody description);

    /**
     * The file and parameter parts need no name in the annotation because each MultipartBody.Part
     * already holds its headers.
     */
    @Multipart
    @POST(uploadIpAddress)
    Call<IpModelDataString> uploadFile(@Part MultipartBody.Part file,@Part MultipartBody.Part parameter, @Part("description") RequestBody description);

    /**
     * Keys of the map become part names, so RetrofitHelper can embed a filename in them.
     */
    @Multipart
    @POST(uploadIpAddress)
    Call<IpModelDataString> uploadFiles(@PartMap HashMap<String, RequestBody> map,@Part MultipartBody.Part body_parameter);

    /**
     * Each name closes its quote and adds a filename, so the four parts share the name pic with
     * distinct file names.
     */
    @Multipart
    @POST(uploadIpAddress)
    Call<ResponseBody> uploadFiles2(
            @Part("filename") String description,
            @Part("pic\"; filename=\"image1.png") RequestBody file1,
            @Part("pic\"; filename=\"image2.png") RequestBody file2,
            @Part("pic\"; filename=\"image3.png") RequestBody file3,
            @Part("pic\"; filename=\"image4.png") RequestBody file4);

    // 多个文件一起上传
    @Multipart
    @POST(uploadIpAddress)
    Call<ResponseBody> uploadFiles3(@PartMap Map<String, RequestBody> params);

    // 多张图片以及文字参数一起上传
    @Multipart
    @POST(uploadIpAddress)
    Call<ResponseBody> uploadFiles4(@PartMap Map<String, RequestBody> params,@Part("avatar\"; filename=\"avatar.jpg") RequestBody avatar);

    // 动态url多个图片以及文字参数一起传
    @Multipart
    @POST
    Call<ResponseBody> uploadFileWithPartMap(
            @Url String url,
            @PartMap Map<String, RequestBody> partMap,
            @Part MultipartBody.Part file);

    // 上传多个文件,以及文字参数，返回来的数据也是json
    @Multipart
    @POST(uploadIpAddress)
    Call<IpModelDataString> uploadFiles1(
            @Part List<MultipartBody.Part> files,
            @Part MultipartBody.Part parameter,
            @Part("description") RequestBody description);

}

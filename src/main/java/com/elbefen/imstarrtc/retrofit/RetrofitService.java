/*
 * Declares two Retrofit endpoints: a fixed GET whose JSON becomes an IpModel, and a form-encoded
 * POST whose relative path is given per call.
 */
package com.elbefen.imstarrtc.retrofit;

import com.elbefen.imstarrtc.bean.IpModel;
import com.elbefen.imstarrtc.bean.IpModelDataString;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RetrofitService {
    /**
     * The queried address is fixed, so every call asks about the same one.
     */
    @Headers("Accept: application/json")//创建一个使用标头的请求
    @GET("getIpInfo.php?ip=203.0.113.37")
    Call<IpModel> getIpMsg();

    /**
     * 以表单字段 parameter 提交到相对地址 url
     * @param url 相对地址
     * @param parameter 加密后的参数
     */
    @FormUrlEncoded //表单提交
    @POST
    Call<IpModelDataString> postMethod(@Url String url, @Field("parameter") String parameter);
}

/*
 * Sorts Retrofit's response into success or failure, and adds a progress hook that FileRequestBody
 * calls.
 */
package com.elbefen.imstarrtc.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit 回调：成功、上传进度、失败（HTTP 非 2xx 或无返回体也算失败）
 */
public abstract class RetrofitCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(call, response);
        } else {
            // A 204 with no body also lands here; a 404 gives a message such as "404 Not Found".
            onFailure(call, new Exception(response.code() + " " + response.message()));
        }
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onLoading(long total, long progress);

    @Override
    public abstract void onFailure(Call<T> call, Throwable t);
}

/*
 * Walks the host Activity through a chain of permission requests (storage, then floating window,
 * then screen capture) and, once capture is granted, binds FloatWindowsService and drives it from
 * JavaScript. init, showC2CActivity, and show (when no service is bound) restart the chain through
 * initService, which first drops any existing binding. Each grant arrives in
 * onRequestPermissionsResult or onActivityResult and starts the next request. mPopupService is
 * shared by show, dimiss, delDatas and getDatas; it is null until onServiceConnected runs and
 * again after unbinding.
 */
package com.elbefen.uniplugin_screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.elbefen.uniplugin_screenshot.permission.FloatWindowManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenshotWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Request code for the screen capture consent intent; onActivityResult matches it to bind the
     * service.
     */
    public final int REQUEST_MEDIA_PROJECTION = 18;
    /**
     * Request code used by requestPermissions and matched in both onRequestPermissionsResult and
     * onActivityResult.
     */
    private final int REQUEST_EXTERNAL_STORAGE = 1002;

    private String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Set by initService only when the Weex context is an Activity; while null, unbinding is
     * skipped and the chain never starts.
     */
    Activity activity;

    /**
     * uni-app调用init，初始化
     *
     * @param data
     * @param whCallback
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject data,JSCallback whCallback) {
        // Kept so onActivityResult can report "initSuccess" once capture consent is granted.
        this.myCallback = whCallback;
        initService();
    }
    private void initService(){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            activity = (Activity) mWXSDKInstance.getContext();
            // Drops any earlier binding so a repeated init starts fresh; mPopupService stays null
            // until the new connection arrives.
            myUnBindService();
            verifyStoragePermissions(activity);
        }
    }
    /**
     * uni-app调用destroys
     */
    @JSMethod(uiThread = true)
    public void destroys() {
        myUnBindService();
    }

    /**
     * uni-app调用showC2CActivity
     *
     * @param extraData
     */
    @JSMethod(uiThread = true)
    public void showC2CActivity(JSONObject data,JSONObject extraData, JSCallback whCallback) {
        Log.e("13212312222", "12312");
        initService();
    }
    /**
     * uni-app调用show
     *
     * @param data
     * @param whCallback
     */
    private JSCallback myCallback;
    @JSMethod(uiThread = true)
    public void show(JSONObject data,JSCallback whCallback) {
        this.myCallback = whCallback;
        // With no bound service, restart the permission chain; the callback is then invoked later
        // from onActivityResult, not here.
        if (mPopupService == null) {
            initService();
            return;
        }
        mPopupService.show();
        if (this.myCallback != null){
            Map map = new HashMap<>();
            map.put("initSuccess", "true");
            this.myCallback.invoke(map);
        }
    }
    /**
     * uni-app调用dimiss
     */
    @JSMethod(uiThread = true)
    public void dimiss() {
        // No-op when no service is bound.
        if (mPopupService == null) {
            return;
        }
        mPopupService.dimiss();
    }
    @JSMethod(uiThread = true)
    public void delDatas() {
        // Exceptions from the service are printed and swallowed, so JavaScript gets no signal.
        try {
            if (mPopupService != null){
                mPopupService.delDatas();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JSMethod(uiThread = true)
    public void getDatas(JSONObject data,JSCallback whCallback) {
        this.myCallback = whCallback;
        Map map = new HashMap<>();
        try {
            // No service yet: reply with an empty string for paths but still report success.
            if (mPopupService == null){
                map.put("paths", "");
                map.put("success", "true");
                this.myCallback.invoke(map);
                return;
            }
            List<String> list =  mPopupService.getPaths();
            // Converts the service's list to an array for the callback, e.g. two stored paths
            // become a two-element array.
            String[] arr = list.toArray(new String[list.size()]);
            for(int i = 0 ; i < list.size() ;i++){
                arr[i] = list.get(i);
            }
            map.put("paths", arr);
            map.put("success", "true");
            this.myCallback.invoke(map);
        }catch (Exception e){
            // On failure the message goes under the key "fail:", with paths empty and no success
            // key.
            map.put("fail:",e.getMessage());
            map.put("paths", "");
            this.myCallback.invoke(map);
        }
    }
    private Intent mServiceIntent;
    /**
     * 截图服务
     */
    private FloatWindowsService mPopupService;
    /**
     * 监听截图服务状态
     */
    private ServiceConnection mServiceConnection;

    /**
     * 绑定服务
     */
    private void myBindService() {
        mServiceIntent = new Intent(activity.getApplicationContext(), FloatWindowsService.class);
        // Creating the connection and calling bindService only when none exists prevents binding
        // twice while already bound.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder is cast to FloatWindowsBinder, and the service is shown as soon
                    // as it connects.
                    mPopupService = ((FloatWindowsService.FloatWindowsBinder) service).getService();
                    mPopupService.show();
                }

                // Empty, so mPopupService keeps its reference after an unexpected disconnect.
                public void onServiceDisconnected(ComponentName className) {
                }
            };
            activity.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    private void myUnBindService() {
        // The guard makes repeated calls harmless; clearing the connection lets myBindService bind
        // again later.
        if (mServiceConnection != null && activity != null) {
            activity.unbindService(mServiceConnection);
            mServiceConnection = null;
            mPopupService = null;
        }
    }

    @Override
    public void destroy() {
        myUnBindService();
    }

    public void verifyStoragePermissions(Activity activity) {
        try {
            // Only the write permission is checked. If it is already granted, the chain skips
            // straight to the floating window step; otherwise the answer arrives in
            // onRequestPermissionsResult.
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            } else {
                requestAlertWindowPermission(activity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 申请浮窗权限
     */
    public void requestAlertWindowPermission(Activity activity) {
        try {
            // The FloatWindowManager.REQUEST_CODE branch of onActivityResult continues the chain
            // to the capture request.
            FloatWindowManager.getInstance().applyOrShowFloatWindow(activity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 申请录屏权限
     */
    public void requestCapturePermission(Activity activity) {
        // MediaProjection exists only from API 21, so older devices get a toast and the chain ends
        // here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            //5.0 之后才允许使用屏幕截图
            Toast.makeText(activity, "5.0 之后才允许使用屏幕截图", Toast.LENGTH_LONG).show();
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The user's consent comes back to onActivityResult under REQUEST_MEDIA_PROJECTION.
        activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION:
                //获取到录屏权限
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The consent Intent is stored before binding so the service can use it once
                    // it is created.
                    FloatWindowsService.setResultData(data);
                    myBindService();
                    // bindService is asynchronous, so this success reply can reach JavaScript
                    // before onServiceConnected sets mPopupService.
                    if (myCallback != null){
                        Map map = new HashMap<>();
                        map.put("initSuccess", "true");
                        this.myCallback.invoke(map);
                    }
                }
                break;
            case REQUEST_EXTERNAL_STORAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //获取到存储权限，继续申请悬浮窗权限
                    requestAlertWindowPermission(activity);
                }
                break;
            case FloatWindowManager.REQUEST_CODE:
                // Only RESULT_OK with non-null data moves on to the capture request.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //获取到悬浮窗权限
                    requestCapturePermission(activity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //获取到存储权限，继续申请悬浮窗权限
        if (requestCode == REQUEST_EXTERNAL_STORAGE && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            requestAlertWindowPermission(activity);
        }
    }
}

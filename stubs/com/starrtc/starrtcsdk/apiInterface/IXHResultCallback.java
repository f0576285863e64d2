// Stand-in for the StarRTC IM SDK: the result callback of a client call (delivered on the main looper).
package com.starrtc.starrtcsdk.apiInterface;

public interface IXHResultCallback {
    void success(Object data);

    void failed(String errMsg);
}

// Stand-in for the uni-app/weex host (com.taobao.weex): the JS side's callback, answered once.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}

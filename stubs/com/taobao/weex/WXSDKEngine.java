// Stand-in for the uni-app/weex host (com.taobao.weex): just the module base the plug-in extends.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module that the host tells when its instance goes away. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}

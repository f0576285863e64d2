package io.dcloud.feature.ad_juhe;

public final   class R {
    private R() {
    }

    public static final class layout {
        public static final int ad_360_large_pic = 2131361841;
        public static final int ad_360_large_video = 2131361842;
        public static final int ad_base_group_pic = 2131361843;
        public static final int ad_base_large_pic = 2131361844;
        public static final int ad_base_large_video = 2131361845;
        public static final int ad_base_small_pic = 2131361846;
        public static final int ad_gdt_group_pic = 2131361849;
        public static final int ad_gdt_large_pic = 2131361850;
        public static final int ad_gdt_large_video = 2131361851;
        public static final int ad_gdt_small_pic = 2131361852;
        public static final int ad_include_ad_text = 2131361853;
        public static final int ad_include_download_btn = 2131361854;
        public static final int ad_include_icon_source = 2131361855;
        public static final int ad_include_title_creative_btn = 2131361856;

        private layout() {
        }
    }

    public static final class id {
        public static final int adText = 2131230747;
        public static final int ad_contentPanel = 2131230748;
        public static final int ad_title_creative_btn_layout = 2131230758;
        public static final int btn_listitem_creative = 2131230789;
        public static final int btn_listitem_remove = 2131230790;
        public static final int btn_listitem_stop = 2131230791;
        public static final int gdt_rootWrapper = 2131230925;
        public static final int icon_source_layout = 2131231000;
        public static final int iv_listitem_dislike = 2131231047;
        public static final int iv_listitem_icon = 2131231048;
        public static final int iv_listitem_image = 2131231049;
        public static final int iv_listitem_image1 = 2131231050;
        public static final int iv_listitem_image2 = 2131231051;
        public static final int iv_listitem_image3 = 2131231052;
        public static final int iv_listitem_video = 2131231053;
        public static final int layout_image_group = 2131231068;
        public static final int native_root = 2131231139;
        public static final int rootWrapper_360 = 2131231242;
        public static final int tv_listitem_ad_desc = 2131231388;
        public static final int tv_listitem_ad_source = 2131231389;
        public static final int tv_listitem_ad_title = 2131231390;

        private id() {
        }
    }

    public static final class drawable {
        public static final int ak_layer_ad_bg = 2131165272;
        public static final int ak_layer_ad_btn = 2131165273;

        private drawable() {
        }
    }
}

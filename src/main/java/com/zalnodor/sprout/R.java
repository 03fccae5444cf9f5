package com.zalnodor.sprout;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int hl=0x7f050000;
        public static final int label_foreground=0x7f050002;
        public static final int white=0x7f050001;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int about_down=0x7f020001;
        public static final int about_text=0x7f020002;
        public static final int about_title=0x7f020003;
        public static final int about_up=0x7f020004;
        public static final int back=0x7f020005;
        public static final int back_down=0x7f020006;
        public static final int back_up=0x7f020007;
        public static final int background=0x7f020008;
        public static final int background_welcome=0x7f020009;
        public static final int connectivity_error=0x7f02000a;
        public static final int help=0x7f02000b;
        public static final int help_down=0x7f02000c;
        public static final int help_text=0x7f02000d;
        public static final int help_title=0x7f02000e;
        public static final int help_up=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int please_wait_for_video=0x7f020011;
        public static final int popup_bgr=0x7f020012;
        public static final int scrolldown_arrow=0x7f020013;
        public static final int scrolldown_arrow_down=0x7f020014;
        public static final int scrolldown_arrow_up=0x7f020015;
        public static final int title_bgr=0x7f020016;
        public static final int video_back=0x7f020017;
        public static final int video_back_down=0x7f020018;
        public static final int video_back_up=0x7f020019;
        public static final int video_next=0x7f02001a;
        public static final int video_next_down=0x7f02001b;
        public static final int video_next_up=0x7f02001c;
        public static final int video_replay=0x7f02001d;
        public static final int video_replay_down=0x7f02001e;
        public static final int video_replay_up=0x7f02001f;
        public static final int watch=0x7f020020;
        public static final int watch_down=0x7f020021;
        public static final int watch_up=0x7f020022;
        public static final int x=0x7f020023;
        public static final int x_down=0x7f020024;
        public static final int x_up=0x7f020025;
    }
    public static final class id {
        public static final int about=0x7f060001;
        public static final int back=0x7f060002;
        public static final int buffering_progress=0x7f06000e;
        public static final int close=0x7f06000f;
        public static final int help=0x7f060000;
        public static final int index=0x7f060009;
        public static final int info_container=0x7f06000b;
        public static final int info_content=0x7f06000c;
        public static final int info_title=0x7f06000a;
        public static final int load_bar=0x7f060008;
        public static final int player_controls=0x7f060004;
        public static final int scroll_down=0x7f060003;
        public static final int video_back=0x7f060005;
        public static final int video_next=0x7f060007;
        public static final int video_replay=0x7f060006;
        public static final int video_view=0x7f06000d;
        public static final int watch=0x7f060010;
    }
    public static final class layout {
        public static final int connectivity_error=0x7f030000;
        public static final int index=0x7f030001;
        public static final int information=0x7f030002;
        public static final int player=0x7f030003;
        public static final int start=0x7f030004;
    }
    public static final class raw {
        public static final int about=0x7f040000;
        public static final int back=0x7f040001;
        public static final int click=0x7f040002;
        public static final int greeting=0x7f040003;
        public static final int help=0x7f040004;
        public static final int slide=0x7f040005;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello=0x7f070000;
    }
}

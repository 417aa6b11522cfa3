package org.valbenex;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int status = 2131034176;
        public static int connection = 2131034155;
        public static int disconnect = 2131034157;
        public static int open_watch = 2131034173;
        public static int notifications = 2131034171;
        public static int notifications_why = 2131034172;
        public static int battery = 2131034151;
        public static int battery_why = 2131034152;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int notifications = 2131296279;
        public static int notifications_why = 2131296280;
        public static int battery = 2131296258;
        public static int battery_why = 2131296259;
        public static int cancel = 2131296267;
        public static int channel_service = 2131296269;
        public static int channel_messages = 2131296268;
        public static int confirm_link = 2131296270;
        public static int connect = 2131296271;
        public static int disconnect = 2131296272;
        public static int link_failed = 2131296273;
        public static int linked = 2131296274;
        public static int no_server = 2131296275;
        public static int no_watch = 2131296276;
        public static int not_linked = 2131296277;
        public static int not_sent = 2131296278;
        public static int offline = 2131296281;
        public static int online = 2131296282;
        public static int open_watch = 2131296283;
        public static int reply = 2131296284;
        public static int service_text = 2131296285;
        public static int unlinked = 2131296287;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_message = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class layout {
        private layout() {}
        public static int main = 2131165187;
    }
}

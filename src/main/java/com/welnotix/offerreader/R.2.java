package com.welnotix.offerreader;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 2131689501;

        public static int accessibility_service_description = 2131689499;
    }

    public static final class xml {
        private xml() { }

        public static int network_security_config = 2131886082;

        public static int accessibility_service_config = 2131886080;

        public static int file_provider_paths = 2131886081;
    }

    public static final class style {
        private style() { }

        public static int Theme_WelnoTix = 2131755636;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131558400;
    }
}

package com.telvinix.resourcesmanager;

public final class R {

    public static final class drawable {
        public static final int alawar_logo = 2130837591;
        public static final int background = 2130837604;
        public static final int progress_horizontal = 2130837806;
    }

    public static final class id {
        public static final int download_layout = 2131099810;
        public static final int progressBarDownload = 2131099812;
        public static final int textDownloadPercents = 2131099811;
    }

    public static final class layout {
        public static final int download_resources = 2130903103;
    }

    public static final class string {
        public static final int download = 2131427617;
        public static final int download_suggestion = 2131427611;
        public static final int error_dialog_caption = 2131427609;
        public static final int exit_button = 2131427614;
        public static final int internet3g_button = 2131427613;
        public static final int loader_checking_progress = 2131427604;
        public static final int loader_downloading_progress = 2131427602;
        public static final int loader_megabytes = 2131427605;
        public static final int loader_unpacking_progress = 2131427610;
        public static final int loader_wifi_message = 2131427603;
        public static final int network_connection_error_ko = 2131427622;
        public static final int network_settings = 2131427618;
        public static final int no = 2131427621;
        public static final int no_free_memory_message = 2131427607;
        public static final int no_memory_message = 2131427606;
        public static final int no_wifi_connection = 2131427608;
        public static final int quit = 2131427619;
        public static final int retry_button = 2131427615;
        public static final int retry_downloading = 2131427616;
        public static final int wifi_button = 2131427612;
        public static final int yes = 2131427620;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131493031;
        public static final int AppTheme = 2131493032;
    }
}

package jp.dorlemex.lecturerecorder;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_button = 2131165263;
        public static int bg_card = 2131165264;
        public static int bg_mic = 2131165265;
        public static int bg_mic_active = 2131165266;
        public static int bg_outline = 2131165267;
        public static int ic_launcher_foreground = 2131165282;
        public static int ic_mic = 2131165283;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
        public static int bg = 2131034147;
        public static int surface = 2131034200;
        public static int line = 2131034169;
        public static int text = 2131034207;
        public static int sub = 2131034199;
        public static int accent = 2131034137;
        public static int accent_soft = 2131034140;
        public static int warn = 2131034210;
        public static int rec = 2131034192;
    }
    public static final class style {
        private style() {}
        public static int Theme_LectureRecorder = 2131624202;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
    public static final class id {
        private id() {}
        public static int root = 2131230861;
        public static int title = 2131230915;
        public static int setupBanner = 2131230880;
        public static int screenHome = 2131230863;
        public static int numberRow = 2131230839;
        public static int noMinus = 2131230832;
        public static int noLabel = 2131230831;
        public static int noPlus = 2131230833;
        public static int dayTabs = 2131230797;
        public static int courseList = 2131230794;
        public static int openTransfers = 2131230843;
        public static int openSetup = 2131230842;
        // 録音画面の各ビュー
        public static int screenRecording = 2131230864;
        public static int stopButton = 2131230891;
        public static int recTime = 2131230855;
        public static int recCourse = 2131230852;
        public static int recNo = 2131230854;
        public static int recLevel = 2131230853;
        public static int recAttachRow = 2131230851;
        public static int recAttachPhoto = 2131230850;
        public static int recAttachNote = 2131230849;
        public static int recAttachFile = 2131230848;
        public static int recordButton = 2131230857;
        public static int recWarning = 2131230856;
        // 送信状況画面の各ビュー
        public static int screenTransfers = 2131230865;
        public static int closeTransfers = 2131230790;
        public static int transferList = 2131230920;
        // ホーム画面の添付行（撮影/メモ/ファイル）
        public static int homeAttachRow = 2131230816;
        public static int homeAttachPhoto = 2131230815;
        public static int homeAttachNote = 2131230814;
        public static int homeAttachFile = 2131230813;
    }
}

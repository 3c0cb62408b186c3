package sh.lilith.dgame;

public final class R {

    private R() {

    }

    public static final class drawable {
        private drawable() {

        }

        public static int icon = 2131230883;
        public static int splash = 2131231042;
        public static int notification_icon = 2131231035;
    }

    public static final class layout {
        private layout() {

        }

        public static int splashscreen_layout = 2131493051;
    }

    public static final class id {
        private id() {

        }

        public static int splashimage = 2131296937;
    }

    public static final class string {
        private string() {

        }

        public static int app_name = 2131755037;
    }

}

package net.garvoto.android.aiisreturdelete;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=2131034150;
        public static int colorPrimary=2131034151;
        public static int colorPrimaryDark=2131034152;
        private color() {}
    }

    public static final class dimen {
        public static int padding=2131099796;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background=2131165282;
        public static int ic_launcher_foreground=2131165283;
        public static int settings_transparent=2131165297;
        private drawable() {}
    }

    public static final class id {
        public static int btnGoToWeb=2131230756;
        public static int btnLogin=2131230757;
        public static int btnSave=2131230758;
        public static int btnScan=2131230759;
        public static int btnSubmit=2131230760;
        public static int content=2131230773;
        public static int preview_view=2131230840;
        public static int settings=2131230867;
        public static int spBarang=2131230876;
        public static int spBukti=2131230877;
        public static int toolbar=2131230903;
        public static int txtBarang=2131230912;
        public static int txtBukti=2131230913;
        public static int txtPassword=2131230914;
        public static int txtQRCode=2131230915;
        public static int txtServer=2131230916;
        public static int txtUsername=2131230917;
        private id() {}
    }

    public static final class layout {
        public static int barang_item=2131361819;
        public static int bukti_item=2131361820;
        public static int capture=2131361821;
        public static int home=2131361836;
        public static int login=2131361837;
        public static int main=2131361838;
        public static int setting=2131361857;
        private layout() {}
    }

    public static final class menu {
        public static int top=2131427328;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=2131492864;
        public static int ic_launcher_round=2131492865;
        public static int icon=2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name=2131558429;
        public static int barang_tidak_sesuai=2131558431;
        public static int brg=2131558433;
        public static int bukti=2131558434;
        public static int go_to_web=2131558436;
        public static int loading=2131558437;
        public static int login=2131558438;
        public static int password=2131558439;
        public static int pengaturan=2131558445;
        public static int please_enter=2131558446;
        public static int please_enter_password=2131558447;
        public static int please_enter_server=2131558448;
        public static int please_enter_username=2131558449;
        public static int please_rotate=2131558450;
        public static int please_scan_qr_code=2131558451;
        public static int save=2131558452;
        public static int scan=2131558453;
        public static int server=2131558455;
        public static int submit=2131558457;
        public static int username=2131558458;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=2131623942;
        private style() {}
    }
}

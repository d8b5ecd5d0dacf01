package com.melveria.orblite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_icon=0x7f020000;
        public static final int background=0x7f020001;
        public static final int blank=0x7f020002;
        public static final int buttonf=0x7f020003;
        public static final int buttons=0x7f020004;
        public static final int buttonu=0x7f020005;
        public static final int cancel_icon=0x7f020006;
        public static final int forward_icon=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int info_button=0x7f020009;
        public static final int login_button=0x7f02000a;
        public static final int login_edit=0x7f02000b;
        public static final int logout_icon=0x7f02000c;
        public static final int refresh_icon=0x7f02000d;
        public static final int title=0x7f02000e;
    }
    public static final class id {
        public static final int description=0x7f070003;
        public static final int edit_back=0x7f070001;
        public static final int forward_button=0x7f070009;
        public static final int forward_button2=0x7f07000c;
        public static final int info=0x7f070002;
        public static final int login=0x7f070006;
        public static final int logout_button=0x7f07000a;
        public static final int logout_button2=0x7f07000d;
        public static final int opid=0x7f070004;
        public static final int password=0x7f070005;
        public static final int refresh_button=0x7f070008;
        public static final int stop_button=0x7f07000b;
        public static final int title=0x7f070000;
        public static final int web=0x7f070007;
    }
    public static final class layout {
        public static final int loading=0x7f030000;
        public static final int login=0x7f030001;
        public static final int main=0x7f030002;
        public static final int web=0x7f030003;
    }
    public static final class menu {
        public static final int browser_menu=0x7f060000;
        public static final int browser_menu2=0x7f060001;
        public static final int menu=0x7f060002;
    }
    public static final class raw {
        public static final int pass=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}

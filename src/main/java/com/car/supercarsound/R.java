package com.car.supercarsound;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_splash = 2131427361;
        public static int activity_main = 2131427359;
        public static int activity_trial_listen = 2131427362;
        public static int activity_car_detail = 2131427357;
        public static int activity_drive_model = 2131427358;
        public static int activity_settings = 2131427360;
        public static int activity_about = 2131427356;
        public static int item_car = 2131427381;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int splash_subtitle = 2131820816;
        public static int btn_settings = 2131820589;
        public static int tab_replay = 2131820820;
        public static int tab_real = 2131820819;
        public static int tab_drive = 2131820818;
        public static int select_car = 2131820803;
        public static int rpm_label = 2131820798;
        public static int speed_label = 2131820815;
        public static int pedal_gas = 2131820797;
        public static int pedal_brake = 2131820796;
        public static int drive_start = 2131820681;
        public static int drive_stop = 2131820682;
        public static int drive_mode_normal = 2131820680;
        public static int drive_mode_fast = 2131820679;
        public static int settings_title = 2131820808;
        public static int settings_obd = 2131820806;
        public static int settings_speed_source = 2131820807;
        public static int settings_gps_fallback = 2131820805;
        public static int settings_about = 2131820804;
        public static int settings_version = 2131820809;
        public static int bt_scan = 2131820585;
        public static int bt_connect = 2131820581;
        public static int bt_disconnect = 2131820582;
        public static int bt_scan_title = 2131820586;
        public static int bt_paired_devices = 2131820584;
        public static int bt_available_devices = 2131820580;
        public static int bt_scanning = 2131820587;
        public static int bt_stop_scan = 2131820588;
        public static int bt_not_supported = 2131820583;
        public static int unit_rpm = 2131820825;
        public static int unit_kmh = 2131820824;
        public static int unit_gear = 2131820823;
        public static int source_gps = 2131820812;
        public static int source_obd = 2131820813;
        public static int source_sim = 2131820814;
        public static int connected = 2131820676;
        public static int connecting = 2131820677;
        public static int disconnected = 2131820678;
        public static int trial_listen = 2131820821;
        public static int trial_listen_title = 2131820822;
        public static int car_acura_integra = 2131820597;
        public static int car_alfa_8c = 2131820598;
        public static int car_amg_gts = 2131820599;
        public static int car_aston_rapide = 2131820600;
        public static int car_audi_r8 = 2131820601;
        public static int car_audi_s6 = 2131820602;
        public static int car_benz_g500 = 2131820603;
        public static int car_bmw_325i = 2131820604;
        public static int car_bmw_740i = 2131820605;
        public static int car_bmw_m4 = 2131820606;
        public static int car_camaro_hugger = 2131820607;
        public static int car_camaro_rs = 2131820608;
        public static int car_camaro_ss = 2131820609;
        public static int car_camaro_ss_demo = 2131820610;
        public static int car_challenger_rt = 2131820611;
        public static int car_challenger_sixpack = 2131820612;
        public static int car_challenger_sixpack_v2 = 2131820613;
        public static int car_chevelle_350 = 2131820614;
        public static int car_corvette_c7 = 2131820615;
        public static int car_corvette_z06 = 2131820616;
        public static int car_corvette_z06_v2 = 2131820617;
        public static int car_detomaso = 2131820618;
        public static int car_dodge_viper = 2131820619;
        public static int car_ferrari_430 = 2131820620;
        public static int car_ferrari_458 = 2131820621;
        public static int car_ferrari_488 = 2131820622;
        public static int car_ferrari_575m = 2131820623;
        public static int car_ferrari_812 = 2131820624;
        public static int car_ford_mustang = 2131820625;
        public static int car_ford_puma = 2131820626;
        public static int car_ford_rs200 = 2131820627;
        public static int car_golf_gti = 2131820628;
        public static int car_honda_cbr = 2131820629;
        public static int car_honda_civic = 2131820630;
        public static int car_honda_nsx = 2131820631;
        public static int car_jeep_srt8 = 2131820632;
        public static int car_jugar_ftype = 2131820633;
        public static int car_lambo_hura = 2131820634;
        public static int car_lancia_delta = 2131820635;
        public static int car_lincoln_nav = 2131820636;
        public static int car_maserati_gt = 2131820637;
        public static int car_mazda_rx8 = 2131820638;
        public static int car_mazda_rx8_v2 = 2131820639;
        public static int car_nissan_370z = 2131820640;
        public static int car_nissan_gtr = 2131820641;
        public static int car_por911 = 2131820642;
        public static int car_porsche_997 = 2131820643;
        public static int car_range_rover = 2131820644;
        public static int car_toyota_chr = 2131820645;
        public static int car_toyota_gt86 = 2131820646;
        public static int car_toyota_supra = 2131820647;
        public static int car_triumph_bonneville = 2131820648;
        public static int car_volvo_242 = 2131820649;
        public static int car_vw_golf_vr6 = 2131820650;
        public static int car_vw_van = 2131820651;
        public static int car_wrangler = 2131820652;
        public static int car_yamaha_24mx = 2131820653;
    }

    public static final class color {
        private color() {}
        public static int bg_dark = 2131034148;
        public static int bg_surface = 2131034149;
        public static int bg_card = 2131034147;
        public static int primary = 2131034876;
        public static int primary_dark = 2131034877;
        public static int primary_light = 2131034880;
        public static int accent_orange = 2131034140;
        public static int accent = 2131034137;
        public static int tacho_bg = 2131034904;
        public static int tacho_needle = 2131034906;
        public static int tacho_scale = 2131034908;
        public static int tacho_green = 2131034905;
        public static int tacho_yellow = 2131034909;
        public static int tacho_redline = 2131034907;
        public static int text_primary = 2131034911;
        public static int text_secondary = 2131034912;
        public static int text_hint = 2131034910;
        public static int tab_selected = 2131034902;
        public static int tab_unselected = 2131034903;
        public static int status_connected = 2131034893;
        public static int status_connecting = 2131034894;
        public static int status_disconnected = 2131034895;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon_car_1 = 2131165398;
        public static int icon_car_2 = 2131165399;
        public static int icon_car_3 = 2131165400;
        public static int icon_car_4 = 2131165401;
        public static int icon_car_5 = 2131165402;
        public static int icon_car_6 = 2131165403;
        public static int icon_car_7 = 2131165404;
        public static int ic_speed = 2131165396;
        public static int ic_tachometer = 2131165397;
        public static int pedal_gas = 2131165479;
        public static int pedal_gas_pressed = 2131165480;
        public static int pedal_brake = 2131165477;
        public static int pedal_brake_pressed = 2131165478;
        public static int ic_settings = 2131165395;
        public static int ic_launcher_background = 2131165385;
        public static int ic_launcher_foreground = 2131165386;
        public static int car_benz_g500 = 2131165325;
        public static int car_benz_g500_detail = 2131165326;
        public static int car_ferrari_812 = 2131165334;
        public static int car_jugar_ftype = 2131165337;
        public static int car_jugar_ftype_detail = 2131165338;
        public static int car_lambo_hura = 2131165339;
        public static int car_lambo_hura_detail = 2131165340;
        public static int car_wrangler = 2131165347;
        public static int car_wrangler_detail = 2131165348;
        public static int car_video_car = 2131165346;
        public static int car_amg_gts = 2131165324;
        public static int car_bmw_325i = 2131165327;
        public static int car_bmw_325i_detail = 2131165328;
        public static int car_ferrari_430 = 2131165332;
        public static int car_ferrari_430_detail = 2131165333;
        public static int car_por911 = 2131165344;
        public static int car_por911_detail = 2131165345;
        public static int car_placeholder = 2131165343;
        public static int car_camaro_ss = 2131165331;
        public static int car_camaro_rs = 2131165329;
        public static int car_camaro_rs_detail = 2131165330;
        public static int car_golf_gti = 2131165335;
        public static int car_golf_gti_detail = 2131165336;
        public static int car_maserati_gt = 2131165341;
        public static int car_maserati_gt_detail = 2131165342;
        public static int bg_main = 2131165309;
        public static int bg_main_2 = 2131165310;
        public static int bg_splash = 2131165313;
        public static int bg_splash_2 = 2131165314;
        public static int bg_splash_3 = 2131165315;
        public static int bg_car_banner = 2131165305;
        public static int bg_drive = 2131165306;
        public static int bg_drive_2 = 2131165307;
        public static int bg_real_model = 2131165311;
        public static int bg_replay = 2131165312;
        public static int bg_header = 2131165308;
    }

    public static final class id {
        private id() {}
        public static int topBar = 2131231213;
        public static int tabBar = 2131231175;
        public static int btnStart = 2131230823;
        public static int btnStop = 2131230824;
        public static int tvSpeed = 2131231233;
        public static int tvRpm = 2131231232;
        public static int tvDataSource = 2131231227;
        public static int tvCarName = 2131231226;
        public static int rvCars = 2131231111;
        public static int nav_replay = 2131231041;
        public static int nav_real = 2131231040;
        public static int nav_drive = 2131231039;
        public static int btnSettings = 2131230822;
        public static int btnBack = 2131230820;
        public static int itemAbout = 2131230960;
        public static int ivCarImage = 2131230963;
        public static int tvBrand = 2131231225;
        public static int tvGears = 2131231229;
        public static int tvMaxRpm = 2131231230;
        public static int tvRedline = 2131231231;
        public static int specsLayout = 2131231152;
        public static int btnDriveMode = 2131230821;
        public static int btnTrialListen = 2131230826;
        public static int ivBrake = 2131230962;
        public static int ivGas = 2131230964;
        public static int pedalPanel = 2131231089;
        public static int speedPanel = 2131231153;
        public static int tvGear = 2131231228;
        public static int ivLogo = 2131230965;
        public static int tvAppName = 2131231224;
        public static int tvSubtitle = 2131231234;
        public static int tachometer = 2131231177;
        public static int controlPanel = 2131230858;
        public static int progressBar = 2131231097;
        public static int btnToggleSettings = 2131230825;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2132017152;
    }

    public static final class raw {
        private raw() {}
        public static int intro_video = 2131755008;
        public static int backfire = 2131755009;
        public static int engine_stop = 2131755010;
    }

    public static final class style {
        private style() {}
        public static int Theme_SuperCarSound = 2131886708;
        public static int Theme_SuperCarSound_Splash = 2131886709;
        public static int CarCardStyle = 2131886367;
        public static int PrimaryButton = 2131886405;
        public static int SecondaryButton = 2131886423;
    }
}

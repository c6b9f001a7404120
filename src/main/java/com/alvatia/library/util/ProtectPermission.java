package com.alvatia.library.util;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Vendor settings screens where the user lets the app start on its own (auto-start, protected
 * apps, background start) or draw floating windows. Each intent names the screen's explicit
 * component; a screen exists only on that vendor's phones, so callers check that the intent
 * resolves before starting it.
 */
public class ProtectPermission {

    public static class permission {
        public static final Intent INTENT_ASUS = component("com.asus.mobilemanager",
                "com.asus.mobilemanager.entry.FunctionActivity");
        public static final Intent INTENT_COLOROS = component("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        public static final Intent INTENT_HUAWEI = component("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        public static final Intent INTENT_IQOO = component("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        public static final Intent INTENT_IQOO_STARTUP = component("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        public static final Intent INTENT_LETV = component("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity");
        public static final Intent INTENT_XIAOMI = component("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        /**
         * The three OPPO auto-start screens: ColorOS moved it between releases, and older phones
         * have it in com.oppo.safe.
         */
        public static final Intent INTENT_OPPO1 = component("com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity");
        public static final Intent INTENT_OPPO2 = component("com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity");
        public static final Intent INTENT_OPPO3 = component("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startupapp.StartupAppListActivity");
        /**
         * The OPPO floating-window permission screens, in the same three places.
         */
        public static final Intent INTENT_FLOATING_OPPO1 = component("com.coloros.safecenter",
                "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
        public static final Intent INTENT_FLOATING_OPPO2 = component("com.oppo.safe",
                "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
        public static final Intent INTENT_FLOATING_OPPO3 = component("com.color.safecenter",
                "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
        public static final Intent INTENT_VIVO = component("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");

        private static Intent component(String packageName, String className) {
            return new Intent().setComponent(new ComponentName(packageName, className));
        }
    }
}

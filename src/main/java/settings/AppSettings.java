/*
 * Reads and writes two keys of the private settings preferences, fetching the SharedPreferences
 * from the application held by Utils on every call, so Utils must be initialised with an
 * application before any getter or setter runs.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import app.config.AppConstants;

/**
 * 应用设置，保存在名为 settings 的 SharedPreferences 中。
 */
public class AppSettings {
    private static final AppSettings instance = new AppSettings();

    /**
     * 获取设置单例，无需初始化即可使用。
     */
    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * 获取保存的环境名，未保存时为 ""。
     */
    public String getEnvironment() {
        return preferences().getString("environment", "");
    }

    /**
     * 保存环境名。
     */
    public void setEnvironment(String environment) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences().edit().putString("environment", environment).apply();
    }

    /**
     * 获取保存的域名，默认为 AppConstants.DOMAIN，不会返回 null。
     */
    public String getDomain() {
        return preferences().getString("domain", AppConstants.DOMAIN);
    }

    private SharedPreferences preferences() {
        return Utils.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}

/*
 * Builds the service base URLs from a scheme, a domain and the environment name stored in
 * AppSettings, and keeps them in one shared instance. The constructor, setEnvironment and
 * updateScheme each end in initUrls, which rewrites all six URL fields together, so the getters
 * only read the last computed set. setEnvironment persists the environment name first, and
 * updateScheme derives scheme and domain from the settings domain, before the rebuild.
 */
package app.network;

import settings.AppSettings;

/**
 * 服务器配置类。
 * 根据当前环境（a 线 / c 线 / 默认）拼接各业务 URL。
 */
public class ServerConfig {
    public String apiUrl;
    public String clickUrl;
    public String domain = "portal.example";
    public String imageUrl;
    public String legacyDomain = "games.example";
    public String gameUrl;
    public String userUrl;
    /**
     * Created during class initialisation, so AppSettings must already be usable the first time
     * ServerConfig is touched.
     */
    public static ServerConfig instance = new ServerConfig();
    public String rootUrl;
    public String scheme = "https";
    public String secondaryDomain = "clicks.example";

    public static ServerConfig getInstance() {
        return instance;
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    public String getRootUrl() {
        return this.rootUrl;
    }

    public ServerConfig() {
        initUrls();
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public String getUserUrl() {
        return this.userUrl;
    }

    public boolean isAlphaEnv() {
        return EnvironmentConfig.a.name().equalsIgnoreCase(
                AppSettings.getInstance().getEnvironment());
    }

    /**
     * 获取游戏 URL 前缀。
     *
     * @return 游戏 URL 前缀，不会返回 null
     */
    public String getGameUrl() {
        return this.gameUrl == null ? "" : this.gameUrl;
    }

    public void setEnvironment(EnvironmentConfig environment) {
        // A null environment is stored as an empty string, which matches neither constant, so
        // initUrls picks the default hosts.
        AppSettings.getInstance().setEnvironment(environment == null ? "" : environment.name());
        initUrls();
    }

    /**
     * Comparison is against the built-in domain. A matching settings domain restores https and the
     * built-in domain, and any other domain switches to http.
     */
    public void updateScheme() {
        if (isDefaultDomain()) {
            this.scheme = "https";
            this.domain = "portal.example";
        } else {
            this.scheme = "http";
            this.domain = AppSettings.getInstance().getDomain();
        }
        initUrls();
    }

    public final void initUrls() {
        String api;
        String user;
        String game;
        String click;
        String environment = AppSettings.getInstance().getEnvironment();
        // equalsIgnoreCase returns false for a null argument, so an unset environment also falls
        // to the default branch.
        if (EnvironmentConfig.a.name().equalsIgnoreCase(environment)) {
            api = "aaapi";
            user = "aau";
            game = "aagame";
            click = "aaclick";
        } else if (EnvironmentConfig.c.name().equalsIgnoreCase(environment)) {
            api = "ccapi";
            user = "ccu";
            game = "ccgame";
            click = "ccclick";
        } else {
            api = "yxh03";
            user = "u";
            game = "game";
            click = "click";
        }
        // Each URL is scheme, host prefix, domain and a trailing slash; in the default environment
        // the api prefix is yxh03, the same prefix rootUrl uses, so apiUrl and rootUrl are equal
        // there.
        this.apiUrl = this.scheme + "://" + api + "." + this.domain + "/";
        this.userUrl = this.scheme + "://" + user + "." + this.domain + "/";
        // gameUrl follows the scheme but uses legacyDomain, so the domain switch in updateScheme
        // does not move it.
        this.gameUrl = this.scheme + "://" + game + "." + this.legacyDomain + "/";
        this.rootUrl = this.scheme + "://yxh03." + this.domain + "/";
        this.imageUrl = this.scheme + "://image." + this.domain + "/";
        // clickUrl ignores both scheme and domain and stays https on secondaryDomain.
        this.clickUrl = "https://" + click + "." + this.secondaryDomain + "/";
    }

    public boolean isDefaultDomain() {
        return AppSettings.getInstance().getDomain().equalsIgnoreCase("portal.example");
    }

    public boolean isCharlieEnv() {
        return EnvironmentConfig.c.name().equalsIgnoreCase(
                AppSettings.getInstance().getEnvironment());
    }

    /** 常量名通过 name() 持久化到设置中，不可更名。 */
    public enum EnvironmentConfig {
        a,
        c
    }
}

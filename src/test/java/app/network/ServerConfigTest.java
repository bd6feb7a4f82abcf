/*
 * Checks how ServerConfig builds its service URLs from the saved environment and the saved domain.
 * Tests read and seed the same settings preferences that AppSettings uses. Most tests create a new
 * ServerConfig, so the shared instance is only looked at for its defaults.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.ServerConfig.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
    private SharedPreferences settings;

    @Before
    public void setUp() {
        // Utils keeps the first test's app; each test has a new one.
        Utils.init(RuntimeEnvironment.getApplication());
        // This is the preferences file AppSettings reads, so writes here change what ServerConfig
        // sees and reads here show what it saved.
        this.settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void defaultUrls() {
        ServerConfig config = ServerConfig.getInstance();
        assertEquals("https://yxh03.portal.example/", config.getApiUrl());
        assertEquals("https://u.portal.example/", config.getUserUrl());
        assertEquals("https://game.games.example/", config.getGameUrl());
        assertEquals("https://yxh03.portal.example/", config.getRootUrl());
        assertEquals("https://image.portal.example/", config.getImageUrl());
        assertEquals("https://click.clicks.example/", config.getClickUrl());
    }

    @Test
    public void environmentsSwitchUrlsAndNullFallsBack() {
        // A fresh instance keeps environment changes off the singleton checked by defaultUrls.
        ServerConfig config = new ServerConfig();
        config.setEnvironment(EnvironmentConfig.a);
        assertTrue(config.isAlphaEnv());
        assertFalse(config.isCharlieEnv());
        assertEquals("https://aaapi.portal.example/", config.getApiUrl());
        assertEquals("https://aau.portal.example/", config.getUserUrl());
        assertEquals("https://aagame.games.example/", config.getGameUrl());
        assertEquals("https://aaclick.clicks.example/", config.getClickUrl());

        config.setEnvironment(EnvironmentConfig.c);
        assertTrue(config.isCharlieEnv());
        assertFalse(config.isAlphaEnv());
        assertEquals("https://ccapi.portal.example/", config.getApiUrl());
        assertEquals("https://ccu.portal.example/", config.getUserUrl());
        assertEquals("https://ccgame.games.example/", config.getGameUrl());
        assertEquals("https://ccclick.clicks.example/", config.getClickUrl());

        // A null environment is expected to be saved as an empty value and to bring back the
        // default URLs, with neither environment flag set.
        config.setEnvironment(null);
        assertEquals("", this.settings.getString("environment", null));
        assertFalse(config.isAlphaEnv() || config.isCharlieEnv());
        assertEquals("https://yxh03.portal.example/", config.getApiUrl());
        assertEquals("https://click.clicks.example/", config.getClickUrl());
    }

    @Test
    public void savedEnvironmentIsReadByNewConfig() {
        new ServerConfig().setEnvironment(EnvironmentConfig.c);
        // The environment is expected to be saved under its enum constant name, and a new instance
        // to pick it up from preferences.
        assertEquals("c", this.settings.getString("environment", null));
        assertEquals("https://ccapi.portal.example/", new ServerConfig().getApiUrl());
    }

    @Test
    public void updateSchemeFollowsSettingsDomain() {
        ServerConfig config = new ServerConfig();
        // With no domain saved, AppSettings returns the default domain, which is expected to keep
        // the https scheme.
        config.updateScheme();
        assertEquals("https", config.scheme);
        assertEquals("https://yxh03.portal.example/", config.getApiUrl());

        // commit() writes synchronously, so the next updateScheme sees the new domain.
        this.settings.edit().putString("domain", "lan.test").commit();
        config.updateScheme();
        // Any other domain is expected to switch to http: the api host takes the new domain, the
        // game URL keeps its host but takes the scheme, and the click URL stays unchanged.
        assertEquals("http", config.scheme);
        assertEquals("http://yxh03.lan.test/", config.getApiUrl());
        assertEquals("http://game.games.example/", config.getGameUrl());
        assertEquals("https://click.clicks.example/", config.getClickUrl());

        // Calling it again with the same domain must give the same URL, and saving the default
        // domain back must restore https.
        config.updateScheme();
        assertEquals("http://yxh03.lan.test/", config.getApiUrl());
        this.settings.edit().putString("domain", "portal.example").commit();
        config.updateScheme();
        assertEquals("https://yxh03.portal.example/", config.getApiUrl());
    }
}

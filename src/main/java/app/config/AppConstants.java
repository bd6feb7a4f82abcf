/*
 * Holds fixed build and identity values as compile-time constants; static final primitives and
 * strings are inlined into the classes that read them, so changing one needs those classes
 * recompiled too.
 */
package app.config;

/**
 * 应用全局常量定义类
 */
public final class AppConstants {

    /**
     * ServerConfig does not read this field; it repeats the same literal in its domain field,
     * updateScheme and isDefaultDomain, so a change here must be mirrored there.
     */
    public static final String DOMAIN = "portal.example";

    /** 是否为调试模式 */
    public static final boolean DEBUG = false;

    /** 应用包名 */
    public static final String PACKAGE_NAME = "com.example.gamebox";

    public static final String FLAVOR = "shadow";

    public static final String CHANNEL = "yxh03";

    /** 版本名 */
    public static final String VERSION_NAME = "6.2.4190";

    /** 版本号 */
    public static final int VERSION_CODE = 4190;

    public static final String ORG = "yxh03";

    public static final String BRAND = "funplay";

    public static final String LEGACY_DOMAIN = "mirror.example";

    /** 扩展包名 */
    public static final String EXT_PACKAGE = "com.example.gamebox.ext";

    /** 测试包名 */
    public static final String TEST_PACKAGE = "com.example.foza.test3";

    public static final String SECRET_TAG = "i7ny3";

    public static final boolean ENABLED = true;

    public static final String APPLICATION_ID = "com.example.gamebox";

    public static final String CERT_FINGERPRINT = "0C7EF1C64A8197E04A8FEC3586069256";

}

/*
 * Holds the brand-specific names of the agent and the server as public static fields with built-in
 * defaults, and overwrites them from property files when the class is first loaded or when
 * reloadBranding is called again. A brand file and then a version file are read into one
 * Properties set, so a key in the version file replaces the same key from the brand file. Any
 * exception stops the update where it happened and is caught and ignored, so fields assigned
 * before it keep their new values and the rest keep their previous ones.
 */
package components.base.branding;

import components.base.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Branding {

    public static String brand = "simpleclicks";
    /**
     * Stays null unless the loaded properties contain a brandDate key.
     */
    public static Date brandDate;
    /**
     * Полное (формальное) название агента согласно бренду
     */
    public static String agentName = "SimpleClicks Agent";
    /**
     * Короткое(неформальное) название агента
     */
    public static String agentShortName = "SimpleClicks";
    /**
     * Сокращенное название агента для работы со схемами и сервисами
     */
    public static String agentSchemaName = "simpleclicks";
    /**
     * Название windows-сервиса для агента
     */
    public static String agentWinServiceName = "scService";
    /**
     * Название unix-сервиса для агента
     */
    public static String agentNixServiceName = "simpleclicks";
    /**
     * Полное (формальное) название сервера согласно бренду
     */
    public static String serverName = "SimpleClicks Agent Manager";
    /**
     * Короткое(неформальное) название сервера
     */
    public static String serverShortName = "SimpleClicks";
    /**
     * Сокращение название для работы со схемами данных на сервере
     */
    public static String serverSchemaName = "simpleclicks";
    /**
     * Windows-сервис для сервера
     */
    public static String serverWinServiceName = "scsService";
    /**
     * Unix-сервис
     */
    public static String serverNixServiceName = "scagentmanager";

    static {
        // Runs once at class initialization, so the first read of any field already sees the
        // loaded values rather than the defaults.
        reloadBranding();
    }

    /**
     * Resolves the two file paths, loads both files, and copies values into the fields only when
     * the brand key is present and non-empty; otherwise every field keeps its current value.
     */
    public static void reloadBranding() {
        Properties branding = new Properties();
        try {
            String versionPath = "lib/version.nfo";
            String brandPath = "lib/brand.nfo";

            //если не запускаем из-под билда, а из дебага
            if (!new File(versionPath).exists()) {
                String dir = Paths.get("").toAbsolutePath().toString();
                versionPath = dir + "/version.nfo";
            }
            if (!new File(brandPath).exists()) {
                String dir = Paths.get("").toAbsolutePath().toString();
                brandPath = dir + "/brands/brand.nfo";
            }

            // The brand file is loaded before the version file, so for a key present in both the
            // version file's value wins.
            BufferedInputStream brandFIS = new BufferedInputStream(new FileInputStream(brandPath));
            branding.load(brandFIS);
            brandFIS.close();

            final BufferedInputStream versionFIS = new BufferedInputStream(new FileInputStream(versionPath));
            branding.load(versionFIS);
            versionFIS.close();

            if (!StringUtils.isNullOrEmpty(branding.getProperty("brand"))) {
                brand = branding.getProperty("brand");
                String bd = branding.getProperty("brandDate");
                if (bd != null)
                    brandDate = new SimpleDateFormat("dd.MM.yyyy").parse(bd);
                // Agent keys are copied without null checks, so a key missing from the files sets
                // its field to null.
                agentName = branding.getProperty("agent.name");
                agentShortName = branding.getProperty("agent.shortname");
                agentSchemaName = branding.getProperty("agent.schema");
                agentWinServiceName = branding.getProperty("agent.servicename");
                agentNixServiceName = branding.getProperty("agent.unixservicename");
                // Server names change only when server.name is present; the other four server keys
                // are then copied the same way, with null for any that are missing.
                if (branding.getProperty("server.name") != null) {
                    serverName = branding.getProperty("server.name");
                    serverShortName = branding.getProperty("server.shortname");
                    serverSchemaName = branding.getProperty("server.schema");
                    serverWinServiceName = branding.getProperty("server.servicename");
                    serverNixServiceName = branding.getProperty("server.unixservicename");
                }
            }
        } catch (Exception e) {
        }
    }

}

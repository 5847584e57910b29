/*
 * Static helpers for the first-run setup steps. They build the database session factory for a
 * host, check that it is reachable and store a changed host in app.properties. They save and read
 * back dealer and terminal records, and request the dealer and terminal from the server API,
 * logging each outcome before handing it to the caller's callback. The last step seeds the default
 * role and users and opens the login window. Service objects are static and shared by all calls,
 * and each step writes progress to AuthenticationData.instance.
 */
package uz.akfadealer.desktop.app;

import java.io.File;
import java.util.Collections;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.app.service.DealerRoleService;
import uz.akfadealer.desktop.app.service.DealerService;
import uz.akfadealer.desktop.app.service.DealerUserService;
import uz.akfadealer.desktop.app.service.SynchronizeService;
import uz.akfadealer.desktop.app.service.TerminalService;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;
import uz.akfadealer.desktop.common.util.Encryption;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

class AuthenticationUtil {

    private static SynchronizeService synchronizeService = new SynchronizeService();
    private static DealerService dealerService = new DealerService();
    private static TerminalService terminalService = new TerminalService();
    private static DealerRoleService dealerRoleService = new DealerRoleService();
    private static DealerUserService dealerUserService = new DealerUserService();

    /**
     * Builds the session factory for the given host before checking it. On success the host is
     * written only when it differs from the stored "db-host" value, so confirming the same host
     * does not rewrite the file.
     */
    public static boolean isDatabaseAvailable(String ipAddress) {
        AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.db.checking"));
        HibernateUtil.buildSessionFactory(ipAddress);
        // an empty host would reach the driver's default and be saved as empty
        if ("".equals(ipAddress) || !HibernateUtil.isDatabaseAvailable()) {
            AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.db.failed"));
            return false;
        }
        AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.db.succ"));
        //Save current IP Address
        if (!Launch.properties.getStr("db-host").equals(ipAddress)) {
            AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.db.saveIP"));
            Launch.properties.add("db-host", ipAddress);
            // The path is relative to the JVM working directory (user.dir), not to the install
            // location.
            File userFile = new File(System.getProperty("user.dir") + "/app.properties");
            Launch.properties.save(userFile);
        }
        return true;
    }

    public static void saveDealer(Tdealer entity) {
        synchronizeService.saveDealer(entity);
    }

    public static Tdealer getDealer() {
        return dealerService.getDealer();
    }

    public static boolean existsDealerTable() {
        return dealerService.existsDealerTbInformationSchema();
    }

    public static void saveTerminal(Tterminal entity) {
        synchronizeService.saveTerminal(entity);
    }

    public static Tterminal getTerminal() {
        // Looks the terminal up by this machine's hardware code; null means no terminal is stored
        // for it.
        Tterminal item = terminalService.get(OSUtils.getHardwareCode());
        return item;
    }

    /**
     * Sends the hardware code, dealer code, the "app-version" property and the PC name. The
     * wrapper callback only logs and delegates, so the caller decides what to do with the result.
     */
    public static void getApiDealer(String dealerCode, String pcName, AppRunLaterCallback<Tdealer> callback) {
        AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.dealer.api.get.sending"));
        Launch.apiProxy.getDealer(OSUtils.getHardwareCode(), dealerCode, Launch.properties.getStr("app-version"), pcName, new AppRunLaterCallback<Tdealer>() {
            @Override
            public void laterSuccess(Tdealer result) {
                AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.dealer.api.get.succ"));
                callback.laterSuccess(result);
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.dealer.api.get.failed"));
                callback.laterFailure(error);
            }
        });
    }

    public static void getApiTerminal(String dealerCode, String pcName, AppRunLaterCallback<Tterminal> callback) {
        AuthenticationData.instance.log(AuthenticationUtil.class, StringConfig.getValue("auth.terminal.api.get.sending"));
        Launch.apiProxy.getTerminal(OSUtils.getHardwareCode(), dealerCode, Launch.properties.getStr("app-version"), pcName, new AppRunLaterCallback<Tterminal>() {
            @Override
            public void laterSuccess(Tterminal result) {
                AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.api.get.succ"));
                callback.laterSuccess(result);
            }

            @Override
            public void laterFailure(ErrorInfo error) {
                AuthenticationData.instance.log(this.getClass(), StringConfig.getValue("auth.terminal.api.get.failed"));
                callback.laterFailure(error);
            }
        });
    }

    /**
     * Default users must exist before the login window opens so they can sign in. The launch stage
     * is closed only after the new window has been started.
     */
    public static void start() {
        initDefaultUser();
        new Login().start(new Stage());
        Launch.stage.close();
    }

    /**
     * The Administrator role is rewritten on every run, so its permission string always lists
     * every current Permission value. It is then read back so the users get the stored entity. The
     * admin user is created only when missing and keeps any later changes; the root user's name,
     * password, info and roles are reset on every run.
     */
    private static void initDefaultUser() {
        String role = "Administrator";
        DealerRole dealerRole = dealerRoleService.getByName(role);
        if (dealerRole == null) {
            dealerRole = new DealerRole();
        }
        dealerRole.setName(role);
        dealerRole.setInfo("Full permissions");
        // With three enum values, the stored string holds their three names separated by
        // Permission.SPLIT_KEY.
        dealerRole.setPermissions(StringUtils.join(Permission.values(), Permission.SPLIT_KEY));
        dealerRoleService.saveOrUpdate(dealerRole);
        dealerRole = dealerRoleService.getByName(role);

        String loginAdmin = "admin";
        DealerUser userAdmin = dealerUserService.getByLogin(loginAdmin);
        if (userAdmin == null) {
            userAdmin = new DealerUser();
            userAdmin.setName(loginAdmin);
            userAdmin.setLogin(loginAdmin);
            userAdmin.setPass(Encryption.convert("1"));
            userAdmin.setInfo("---");
            userAdmin.setRoles(Collections.singletonList(dealerRole));
            dealerUserService.saveOrUpdate(userAdmin);
        }

        String loginRoot = "root";
        DealerUser userRoot = dealerUserService.getByLogin(loginRoot);
        if (userRoot == null) {
            userRoot = new DealerUser();
        }
        userRoot.setName(loginRoot);
        userRoot.setLogin(loginRoot);
        userRoot.setPass(Encryption.convert("<ROOT_PASSWORD>"));
        userRoot.setInfo("---");
        userRoot.setRoles(Collections.singletonList(dealerRole));
        dealerUserService.saveOrUpdate(userRoot);
    }
}

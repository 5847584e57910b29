/*
 * Checks sign-in input against DealerUser rows, where the login must match exactly and users whose
 * status is DELETED or PASSIVE never count. Each method opens its own session, closes it in
 * finally, and on a query error logs the message and answers false or null.
 */
package uz.akfadealer.desktop.app.service;

import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.Encryption;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class LoginService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * True when an eligible user has this login; the password is not checked.
     */
    public boolean authenticateLogin(String login) {
        openCurrentSession();
        boolean result = false;
        try {
            DealerUser entity = dealerUserDao.get("from DealerUser where login=? and status not in(?,?)", new Object[]{login, EntityStatus.DELETED, EntityStatus.PASSIVE});
            result = entity != null;
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.login.username") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return result;
    }

    public boolean authenticatePassword(String login, String password) {
        openCurrentSession();
        boolean result = false;
        // The typed password is converted before the query, so stored passwords must hold the
        // converted form to match.
        String encryptedPassword = Encryption.convert(password);
        try {
            DealerUser entity = dealerUserDao.get("from DealerUser where login=? and pass=? and status not in(?,?)", new Object[]{login, encryptedPassword, EntityStatus.DELETED, EntityStatus.PASSIVE});
            result = entity != null;
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.login.password") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return result;
    }

    /**
     * Returns the eligible user for this login, or null when none matches or the query fails.
     */
    public DealerUser userLogged(String login) {
        openCurrentSession();
        DealerUser entity = null;
        try {
            entity = dealerUserDao.get("from DealerUser where login=? and status not in(?,?)", new Object[]{login, EntityStatus.DELETED, EntityStatus.PASSIVE});
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.login.logged") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return entity;
    }
}

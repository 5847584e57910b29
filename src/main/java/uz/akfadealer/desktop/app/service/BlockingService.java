/*
 * Writes the blocked and blockedIsSend flags of one dealer row through HQL update statements, each
 * run in a session and transaction opened for that call alone.
 */
package uz.akfadealer.desktop.app.service;

import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Stores the dealer's block state: blocked locks the program at login, blockedIsSend records that
 * the server has been told.
 */
public class BlockingService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    public void updateBlocked(Long dealerSid, boolean blocked) {
        update("update Tdealer set blocked=? where sid=?", blocked, dealerSid);
    }

    public void updateBlockedIsSend(Long dealerSid, boolean blockedIsSend) {
        update("update Tdealer set blockedIsSend=? where sid=?", blockedIsSend, dealerSid);
    }

    /**
     * Both flags change in one statement, so a reader never sees one updated without the other.
     */
    public void updateBlockedAndBlockedIsSend(Long dealerSid, boolean blocked, boolean blockedIsSend) {
        update("update Tdealer set blocked=?, blockedIsSend=? where sid=?", blocked, blockedIsSend, dealerSid);
    }

    /**
     * A failing update is logged and not rethrown, so a caller cannot tell a failure from an
     * update that matched no row. The transaction is closed in every case.
     */
    private void update(String hql, Object... values) {
        openCurrentSessionwithTransaction();
        try {
            dealerDao.executeHql(hql, values);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }
}

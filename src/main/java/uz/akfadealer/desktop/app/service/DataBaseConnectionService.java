package uz.akfadealer.desktop.app.service;

import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;

/**
 * Frees the database before a migration by ending the sessions other terminals hold on it.
 */
public class DataBaseConnectionService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Terminates every other backend of this database opened by the same user; this session's own
     * backend is kept.
     */
    public void closeOtherTerminalConnections() {
        openCurrentSession();
        try {
            // The returned rows are not read. If termination is refused or fails, the error is
            // only logged.
            dealerDao.findSQL("select pg_terminate_backend(pid) from pg_stat_activity " +
                    "where datname = current_database() and usename = current_user and pid <> pg_backend_pid()");
        } catch (Exception ex) {
            log.print(ex.toString());
        } finally {
            closeCurrentSession();
        }
    }
}

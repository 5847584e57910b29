/*
 * Reads and updates terminal records in the local database and marks which terminal acts as the
 * server computer. Lookups by code, code V2 or sid return null when nothing matches or the query
 * fails; list methods return empty lists instead. dataGrid combines a filtered count with one page
 * of rows, and each is fetched in its own session. syncTerminalCodeV2 runs on a background thread.
 * It registers this machine's hardware code with the remote API and stores the code on the current
 * terminal once the API answers true.
 */
package uz.akfadealer.desktop.app.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.app.property.TerminalProperty;
import uz.akfadealer.desktop.app.rest.AppRunLaterCallback;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.OSUtils;
import uz.akfadealer.desktop.common.util.StringConfig;

public class TerminalService extends BaseService {

    private LogUtil log = LogUtil.getLog(getClass());

    public Tterminal get(String code) {
        openCurrentSession();
        Tterminal entity = null;
        try {
            // Only active terminals match, so an inactive terminal with the same code yields null.
            entity = terminalDao.get("from Tterminal where code=? and status=?", code, EntityStatus.ACTIVE);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return entity;
    }

    public Tterminal getByCodeV2(String code) {
        openCurrentSession();
        Tterminal entity = null;
        try {
            entity = terminalDao.get("from Tterminal where codeV2=? and status=?", code, EntityStatus.ACTIVE);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return entity;
    }

    /**
     * The count and the page use the same addWhere filter, so the total matches the rows being
     * paged, though the two run in separate sessions.
     */
    public DataGrid<TerminalProperty> dataGrid(Map<String, Object> param, int page, int rows) {
        DataGrid<TerminalProperty> result = new DataGrid<>();
        result.setTotal(total(param).intValue());
        result.setRows(findAll(param, page, rows));
        return result;
    }

    public List<TerminalProperty> findAll(Map<String, Object> param, int page, int rows) {
        openCurrentSession();
        List<TerminalProperty> properties = new ArrayList<>();
        try {
            // Statuses 2 and 3 are left out of every listing and of the count. The name filter and
            // the descending-sid order are appended after this base query.
            String hql = "from Tterminal t where status not in (2, 3) ";
            List<Object> values = new ArrayList<>();
            hql = addWhere(param, hql, values);
            hql += " order by sid desc";
            // page and rows are passed straight to the DAO, which decides how they map to an
            // offset and limit.
            List<Tterminal> entities = terminalDao.find(hql, values, page, rows);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(terminal -> {
                    TerminalProperty property = TerminalProperty.newInstance(terminal, true);
                    properties.add(property);
                });
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * Only the status filter applies here: no name filter, no paging and no ordering, unlike the
     * paged overload.
     */
    public List<TerminalProperty> findAll() {
        openCurrentSession();
        List<TerminalProperty> properties = new ArrayList<>();
        try {
            String hql = "from Tterminal t where status not in (2, 3) ";
            List<Object> values = new ArrayList<>();
            List<Tterminal> entities = terminalDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(terminal -> {
                    TerminalProperty property = TerminalProperty.newInstance(terminal, true);
                    properties.add(property);
                });
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    public Long total(Map<String, Object> param) {
        openCurrentSession();
        try {
            String hql = "select count(*) from Tterminal t where status not in (2, 3) ";
            List<Object> values = new ArrayList<>();
            hql = addWhere(param, hql, values);
            Long count = terminalDao.count(hql, values);
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        // Returned only after a failure, so dataGrid then reports a total of zero.
        return 0L;
    }

    public void updateServerComputer(TerminalProperty terminalProperty) {
        // The lookup runs in its own session before the transaction opens. An unknown sid makes
        // the method do nothing.
        Tterminal terminal = getById(terminalProperty.getSid());
        openCurrentSessionwithTransaction();
        try {
            if (terminal != null) {
                String updateSql = "update t_terminal set server_computer = false where sid <> ?";
                String updateSql2 = "update t_terminal set server_computer = true where sid = ?";
                // Clearing the flag on every other terminal first and then setting it on this one
                // leaves only this terminal flagged.
                terminalDao.executeSql(updateSql, terminalProperty.getSid());
                terminalDao.executeSql(updateSql2, terminalProperty.getSid());
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    public void turnOnServerComputer(Long terminalId) {
        openCurrentSessionwithTransaction();
        try {
            // One statement sets the flag for the given sid and clears it for all others. The
            // dealer update has no where clause, so every dealer row records this terminal as the
            // syncing one.
            String updateSql = "UPDATE t_terminal SET server_computer = CASE WHEN sid = ? THEN TRUE ELSE FALSE END";
            terminalDao.executeSql(updateSql, terminalId);
            String updateSql2 = "UPDATE t_dealer SET syncing_terminal_sid = ?";
            dealerDao.executeSql(updateSql2, terminalId);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    public Tterminal getById(Long id) {
        openCurrentSession();
        Tterminal entity = null;
        try {
            entity = terminalDao.get("from Tterminal where sid=?", id);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return entity;
    }

    private String addWhere(Map<String, Object> param, String hql, List<Object> values) {
        // A missing or null name defaults to an empty string and adds no filter. Otherwise the
        // name is trimmed, lowercased and wrapped in wildcards: " Kassa " becomes "%%kassa%%",
        // matching deviceName anywhere regardless of case.
        if (!MapUtils.getString(param, "name", "").isEmpty()) {
            hql += " and lower(t.deviceName) like ? ";
            values.add("%%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%%");
        }
        return hql;
    }

    /**
     * Returns null when no active terminal has this code; otherwise returns the entity carrying
     * the new version code.
     */
    public Tterminal updateVersionByCode(String version, String code) {
        openCurrentSessionwithTransaction();
        Tterminal entity = null;
        try {
            entity = terminalDao.get("from Tterminal where code=? and status=?", code, EntityStatus.ACTIVE);
            if (entity != null) {
                entity.setVersionCode(version);
                terminalDao.update(entity);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }

        return entity;
    }

    public void update(Tterminal terminal) {
        openCurrentSessionwithTransaction();

        try {
            // The updated timestamp is set on every call and overwrites any value the caller put
            // there.
            terminal.setUpdated(new Date());
            terminalDao.update(terminal);
        } catch (Exception ex) {
            // Errors are only printed, so the caller cannot tell whether the update was stored.
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Sync Terminal Code V2
     */
    public void syncTerminalCodeV2() {

        final Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // If a terminal already stores this machine's code V2, registration is skipped, so
                // calls after a success make no API request.
                Tterminal tterminal = getByCodeV2(OSUtils.getHardwareCodeV2());
                if (tterminal != null) {
                    return null;
                }

                String hardwareCode = OSUtils.getHardwareCodeV2();

                // The dealer and terminal sids come from AppManager, so this must run after
                // AppManager holds the current dealer and terminal.
                Launch.apiProxy.syncTerminalCodeV2(AppManager.getInstance().getDealer().getSid(), AppManager.getInstance().getTerminal().getSid(), hardwareCode, new AppRunLaterCallback<Boolean>() {
                    @Override
                    public void laterSuccess(Boolean aBoolean) {

                        // Only a true answer stores the code. A false answer or a failure leaves
                        // the terminal unchanged, so the next call tries again.
                        if (aBoolean) {
                            openCurrentSessionwithTransaction();
                            try {

                                Tterminal tterminal = AppManager.getInstance().getTerminal();
                                // The code is written onto the terminal object held by AppManager,
                                // so that in-memory instance carries the new code too.
                                tterminal.setCodeV2(hardwareCode);
                                terminalDao.update(tterminal);

                            } catch (Exception e) {
                                System.out.println(e);
                            } finally {
                                closeCurrentSessionwithTransaction();
                            }
                        }


                    }

                    @Override
                    public void laterFailure(ErrorInfo errorInfo) {
                        System.out.println(errorInfo);
                    }

                });

                return null;

            }
        };
        // A plain thread runs the task, so the caller returns at once and the lookup and API call
        // stay off the calling thread.
        new Thread(task).start();

    }

}

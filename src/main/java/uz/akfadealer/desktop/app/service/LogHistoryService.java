/*
 * Writes one LogHistory row for an error, tagged with the sid of the active terminal whose code
 * matches this machine's hardware code, and returns the generated id.
 */
package uz.akfadealer.desktop.app.service;

import java.util.Date;

import uz.akfadealer.desktop.app.entity.LogHistory;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.common.dao.BaseDaoI;
import uz.akfadealer.desktop.common.dao.impl.BaseDaoImpl;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.OSUtils;

public class LogHistoryService {
    private BaseDaoI<LogHistory> logHistoryDao = new BaseDaoImpl<>();
    private BaseDaoI<Tterminal> terminalDao = new BaseDaoImpl<>();

    public Long insert(LogHistory item) {
        try {
            Tterminal terminal = terminalDao.get("from Tterminal where code=? and status=?", new Object[]{OSUtils.getHardwareCode(), EntityStatus.ACTIVE});
            LogHistory entity = new LogHistory();
            entity.setDate(new Date());
            // With no active terminal for this machine, the row is saved with a null terminal sid.
            entity.setTerminalSid(terminal != null ? terminal.getSid() : null);
            entity.setClassName(item.getClassName());
            entity.setExceptionMsg(item.getExceptionMsg());
            entity.setCreated(new Date());
            entity.setStatus(EntityStatus.CREATED);
            entity.setSynced(false);
            entity.setHasSynced(false);
            return (Long) logHistoryDao.save(entity);
        } catch (Exception ex) {
            // Failures are rethrown unchecked, wrapping only the cause, so the original
            // exception's own message is not kept.
            throw new RuntimeException(ex.getCause());
        }
    }
}

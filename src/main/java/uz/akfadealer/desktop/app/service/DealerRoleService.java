/*
 * Creates, edits and soft-deletes dealer roles, and reads them back for forms and for a paged grid
 * filtered by name. Each write runs in its own session with a transaction. It stamps the row with
 * a time and a status and sets synced and hasSynced to false, so the row counts as changed
 * locally. Reads leave out rows with status 2 or 3. No method throws on a database error; it logs
 * the error instead. A write then has no effect, and a read returns null, an empty list or an
 * empty grid.
 */
package uz.akfadealer.desktop.app.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.property.DealerRoleProperty;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Dealer roles; as with users, every change marks the row unsynced and deletes are soft.
 */
public class DealerRoleService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Saves the given role as a new row; its id is replaced by the generated one.
     */
    public void insert(DealerRole item) {
        openCurrentSessionwithTransaction();
        try {
            // The id is cleared so the database generates one. Passing an object already loaded
            // from the database therefore stores a second row rather than updating the first.
            item.setId(null);
            item.setCreated(new Date());
            item.setStatus(EntityStatus.CREATED);
            item.setSynced(false);
            item.setHasSynced(false);
            dealerRoleDao.save(item);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Overwrites the editable fields of the stored role; type is kept.
     */
    public void edit(DealerRole item) {
        openCurrentSessionwithTransaction();
        try {
            // When no role has this id, entity is null and the first setter throws. The exception
            // is caught and logged, so nothing is stored.
            DealerRole entity = dealerRoleDao.get(DealerRole.class, item.getId());
            entity.setName(item.getName());
            entity.setInfo(item.getInfo());
            entity.setAccessToChangeData(item.getAccessToChangeData());
            entity.setAccessToChangeDataWithDay(item.getAccessToChangeDataWithDay());
            entity.setPermissions(item.getPermissions());
            // The status becomes UPDATED even when the caller changed nothing.
            touch(entity, EntityStatus.UPDATED);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * isNew holds only while id is null, so any role that already has an id goes to edit.
     */
    public void saveOrUpdate(DealerRole item) {
        if (item.isNew())
            insert(item);
        else
            edit(item);
    }

    /**
     * Changes permissions alone but still marks the whole row unsynced and updated.
     */
    public void updatePermissions(Long id, String permissions) {
        openCurrentSessionwithTransaction();
        try {
            DealerRole entity = dealerRoleDao.get(DealerRole.class, id);
            entity.setPermissions(permissions);
            touch(entity, EntityStatus.UPDATED);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    public void delete(Long id) {
        openCurrentSessionwithTransaction();
        try {
            DealerRole entity = dealerRoleDao.get(DealerRole.class, id);
            // An unknown id is skipped without a log entry. The row is kept and only its status
            // changes.
            if (entity != null)
                touch(entity, EntityStatus.DELETED);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.delete") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Runs inside the caller's open transaction, so the DAO's update joins it instead of starting
     * its own.
     */
    private void touch(DealerRole entity, EntityStatus status) {
        entity.setUpdated(new Date());
        entity.setStatus(status);
        entity.setSynced(false);
        entity.setHasSynced(false);
        dealerRoleDao.update(entity);
    }

    public DealerRole getById(Long id) {
        openCurrentSession();
        try {
            return dealerRoleDao.get(DealerRole.class, id);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return null;
    }

    public DealerRole getByName(String name) {
        openCurrentSession();
        try {
            // When several active roles share the name, the one with the lowest id is returned.
            return dealerRoleDao.get("from DealerRole where name=? and status not in (2, 3) order by id", name);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return null;
    }

    public List<DealerRole> list() {
        openCurrentSession();
        try {
            return dealerRoleDao.find("from DealerRole where status not in (2, 3) order by id");
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    public DataGrid<DealerRoleProperty> datagrid(Map<String, Object> param, int page, int rows) {
        DataGrid<DealerRoleProperty> result = new DataGrid<>();
        List<Object> values = new ArrayList<>();
        // The clause and its values are built once and used by both the count and the page query,
        // so the total and the rows always use the same filter.
        String where = addWhere(param, values);
        openCurrentSession();
        try {
            result.setTotal(dealerRoleDao.count("select count(*) from DealerRole r" + where, values).intValue());
            List<DealerRoleProperty> properties = new ArrayList<>();
            // Ordering by id keeps page boundaries stable between calls.
            dealerRoleDao.find("from DealerRole r" + where + " order by id", values, page, rows)
                    .forEach(role -> properties.add(DealerRoleProperty.newInstance(role)));
            result.setRows(properties);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        // If the page query fails after the count has run, the grid returned has a total but no
        // rows.
        return result;
    }

    private String addWhere(Map<String, Object> param, List<Object> values) {
        // Every clause starts from the status filter, so later conditions are always joined with
        // "and". For example, a name of " Admin " adds "lower(r.name) like ?" with the value
        // "%admin%", which matches it in any case. A missing or blank name adds nothing.
        String where = " where status not in (2, 3)";
        if (!MapUtils.getString(param, "name", "").trim().isEmpty()) {
            where += " and lower(r.name) like ?";
            values.add("%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%");
        }
        return where;
    }
}

/*
 * Creates, edits, soft-deletes and queries DealerUser rows through the inherited dealerUserDao,
 * each public method opening its own session, with a transaction for writes, and closing it in
 * finally. Writes copy fields from a caller's object onto an entity, stamp the logged-in user and
 * the time, and clear both sync flags. Reads turn entities into DealerUserProperty objects
 * filtered by addWhere. Errors are logged or printed and never rethrown, so callers get a default
 * value instead of an exception.
 */
package uz.akfadealer.desktop.app.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.property.DealerUserProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class DealerUserService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Saves a new entity rather than item, so only the copied fields are stored. The password is
     * kept as given, while LoginService matches it against Encryption.convert of the typed text,
     * so callers must pass the converted form.
     */
    public void insert(DealerUser item) {
        openCurrentSessionwithTransaction();
        try {
            DealerUser entity = new DealerUser();
            entity.setName(item.getName());
            entity.setLogin(item.getLogin());
            entity.setPass(item.getPass());
            entity.setInfo(item.getInfo());
            // The creator is reloaded by id in this session; with nobody logged in it stays unset.
            if (AppManager.getInstance().getLoggedUser() != null)
                entity.setCreatedUser(dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));
            if (item.getRoles() != null)
                entity.setRoles(item.getRoles());
            entity.setCreated(new Date());
            // a user set PASSIVE stays so, and LoginService refuses it
            entity.setStatus(item.getStatus() == EntityStatus.PASSIVE ? EntityStatus.PASSIVE : EntityStatus.CREATED);
            // Both sync flags are cleared on every insert, edit and delete.
            entity.setSynced(false);
            entity.setHasSynced(false);
            dealerUserDao.save(entity);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * An unknown id yields a null entity, whose NullPointerException is caught and logged below.
     */
    public void edit(DealerUser item) {
        openCurrentSessionwithTransaction();
        try {
            DealerUser entity = dealerUserDao.get(DealerUser.class, item.getId());
            entity.setName(item.getName());
            entity.setLogin(item.getLogin());
            // A null or empty password keeps the stored one, so an edit can leave it blank.
            if (item.getPass() != null && !item.getPass().isEmpty())
                entity.setPass(item.getPass());
            entity.setInfo(item.getInfo());
            if (AppManager.getInstance().getLoggedUser() != null)
                entity.setUpdatedUser(dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));
            if (item.getRoles() != null)
                entity.setRoles(item.getRoles());
            entity.setUpdated(new Date());
            // a user set PASSIVE stays so, and LoginService refuses it
            entity.setStatus(item.getStatus() == EntityStatus.PASSIVE ? EntityStatus.PASSIVE : EntityStatus.UPDATED);
            entity.setSynced(false);
            entity.setHasSynced(false);
            dealerUserDao.update(entity);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Null is ignored; isNew picks insert or edit, each with its own transaction.
     */
    public void saveOrUpdate(DealerUser item) {
        if (item == null)
            return;
        if (item.isNew())
            insert(item);
        else
            edit(item);
    }

    /**
     * Soft delete: the row stays and only its status and updated time change; an unknown id does
     * nothing.
     */
    public void delete(long id) {
        openCurrentSessionwithTransaction();
        try {
            DealerUser entity = dealerUserDao.get(DealerUser.class, id);
            if (entity != null) {
                entity.setUpdated(new Date());
                entity.setStatus(EntityStatus.DELETED);
                entity.setSynced(false);
                entity.setHasSynced(false);
                dealerUserDao.update(entity);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.delete") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * If the query throws, an empty new DealerUser is returned instead of null.
     */
    public DealerUser getByLogin(String login) {
        openCurrentSession();
        try {
            DealerUser entity = dealerUserDao.get("from DealerUser where login=?", new Object[]{login});
            return entity;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new DealerUser();
    }

    /**
     * total runs before list, each in its own session, so the count and the page come from two
     * separate queries over the same param map.
     */
    public DataGrid<DealerUserProperty> datagrid(Map<String, Object> param, int page, int rows) {
        DataGrid<DealerUserProperty> result = new DataGrid<DealerUserProperty>();
        result.setTotal(total(param).intValue());
        result.setRows(list(param, page, rows));
        return result;
    }

    private List<DealerUserProperty> list(Map<String, Object> param, int page, int rows) {
        openCurrentSession();
        // Drops the root login and rows with status 2 or 3; addWhere appends more conditions
        // before the ordering.
        String hql = "from DealerUser u where login != 'root' and status not in (2, 3) ";
        List<Object> values = new ArrayList<Object>();
        hql = addWhere(param, hql, values);
        hql += " order by id";
        List<DealerUserProperty> properties = new ArrayList<>();
        try {
            List<DealerUser> entities = dealerUserDao.find(hql, values, page, rows);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerUser -> {
                    DealerUserProperty property = DealerUserProperty.newInstance(dealerUser, true, true);
                    // BY_SYSTEM role names serve as StringConfig keys and are replaced by the
                    // looked-up text.
                    property.getRoles().forEach(role -> {
                        if (role.getType().equals(DealerRole.Type.BY_SYSTEM))
                            role.setName(StringConfig.getValue(role.getName()));
                    });
                    // Every listed row is marked ACTIVE on the property, whatever status is
                    // stored.
                    property.setStatus(EntityStatus.ACTIVE);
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
     * Same query and conversion as the paged list, filtered only by name and returning all
     * matches.
     */
    public List<DealerUserProperty> list(String name) {
        openCurrentSession();
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        String hql = "from DealerUser u where login != 'root' and status not in (2, 3) ";
        List<Object> values = new ArrayList<Object>();
        hql = addWhere(param, hql, values);
        hql += " order by id";
        List<DealerUserProperty> properties = new ArrayList<>();
        try {
            List<DealerUser> entities = dealerUserDao.find(hql, values);
            if (PropertyUtils.hasList(entities)) {
                entities.forEach(dealerUser -> {
                    DealerUserProperty property = DealerUserProperty.newInstance(dealerUser, true, true);
                    property.getRoles().forEach(role -> {
                        if (role.getType().equals(DealerRole.Type.BY_SYSTEM))
                            role.setName(StringConfig.getValue(role.getName()));
                    });
                    property.setStatus(EntityStatus.ACTIVE);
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
     * On an exception it prints the stack trace and reports 0.
     */
    private Long total(Map<String, Object> param) {
        openCurrentSession();
        try {
            String hql = "select count(*) from DealerUser u where 1=1 and status not in (2, 3) ";
            List<Object> values = new ArrayList<Object>();
            hql = addWhere(param, hql, values);
            Long count = dealerUserDao.count(hql, values);
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return 0L;
    }

    /**
     * Appends one clause per non-empty filter and adds its value to values in the same order,
     * since the ? placeholders bind by position. Example: name "  Ali " adds the value "%%ali%%";
     * a missing entry adds nothing.
     */
    private String addWhere(Map<String, Object> param, String hql, List<Object> values) {
        if (!MapUtils.getString(param, "name", "").isEmpty()) {
            hql += " and lower(u.name) like ? ";
            values.add("%%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%%");
        }
        if (!MapUtils.getString(param, "role", "").isEmpty()) {
            hql += " and lower(u.role.name) like ? ";
            values.add("%%" + MapUtils.getString(param, "role").trim().toLowerCase() + "%%");
        }
        return hql;
    }

    /**
     * True when another user already has this login, rows of any status included. The input loses
     * its spaces and is lowercased, and stored logins are compared lowercased; excluding id lets
     * an edited user keep its own login. Example: " Ad Min " becomes "admin".
     */
    public boolean isUser(long id, String login) {
        openCurrentSession();
        boolean result = false;
        login = login.replaceAll(" ", "").trim().toLowerCase();
        try {
            DealerUser entity = dealerUserDao.get("from DealerUser where lower(login)=? and id!=?", new Object[]{login, id});
            result = entity != null;
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.user.check") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return result;
    }

    /**
     * If conversion throws, an empty DealerUserProperty is returned.
     */
    public DealerUserProperty userProperty(Serializable id) {
        openCurrentSession();
        try {
            DealerUserProperty userProperty = DealerUserProperty.newInstance(dealerUserDao.get(DealerUser.class, id), false, true);
            return userProperty;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new DealerUserProperty();
    }
}

package uz.akfadealer.desktop.common.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Hibernate DAO. HQL and native SQL take positional "?" parameters bound from index 0, or named
 * parameters given as a map (native SQL only).
 */
public interface BaseDaoI<T> {

    Serializable save(T o);

    void update(T o);

    void saveOrUpdate(T o);

    /**
     * Returns null when no row has that id.
     */
    T get(Class<T> c, Serializable id);

    // First row of the HQL, or null.
    T get(String hql, Object... params);

    List<T> find(String hql, Object... params);

    List<T> find(String hql, List<Object> params);

    // page starts at 1
    List<T> find(String hql, List<Object> params, int page, int rows);

    /**
     * The HQL must select a single count, such as count(*), whose result is a Long.
     */
    Long count(String hql, List<Object> params);

    /**
     * Returns the number of rows changed.
     */
    int executeHql(String hql, Object... params);

    int executeSql(String sql, Object... params);

    // Rows of a native query; a one-column bigint result comes back as Long values.
    List findSQL(String sql, Object... params);

    // Rows as maps keyed by column label.
    List findSQL(String sql, Map<String, Object> params);

    /**
     * The SQL must return every column mapped by c.
     */
    List<T> findSQL(String sql, Object[] params, Class<T> c);

    List<T> findSQL(String sql, List<Object> params, int page, int rows, Class<T> c);

    // First row as a map keyed by column label, or null.
    Map getSQL(String sql, Map<String, Object> params);

    /**
     * Any numeric single result is accepted and returned as a Long.
     */
    Long countSQL(String sql, Object... params);

    Long countSQL(String sql, List<Object> params);
}

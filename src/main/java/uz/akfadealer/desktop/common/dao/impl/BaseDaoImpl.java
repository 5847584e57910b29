package uz.akfadealer.desktop.common.dao.impl;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

import uz.akfadealer.desktop.common.dao.BaseDaoI;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;

/**
 * Runs every call in the session's transaction, or in a short one of its own when none is
 * active. Used as is, the session is the thread-bound one, which that own transaction closes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BaseDaoImpl<T> implements BaseDaoI<T> {

    public Session getCurrentSession() {
        return HibernateUtil.getSessionFactory().getCurrentSession();
    }

    private <R> R run(Function<Session, R> work) {
        Session session = getCurrentSession();
        // Joins the outer transaction. Committing or rolling back is then left to whoever began
        // it.
        if (session.getTransaction().isActive()) {
            return work.apply(session);
        }
        // With a thread-bound session, this commit also closes the session, so a later call gets a
        // fresh one.
        Transaction transaction = session.beginTransaction();
        try {
            R result = work.apply(session);
            transaction.commit();
            return result;
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        }
    }

    /**
     * Binds "?" parameters from index 0 (createSQLQuery, unlike createNativeQuery, counts native
     * "?" from 0 as HQL does). PostgreSQL cannot take a null of an unknown type in
     * native SQL, so it goes as a null timestamp, which pgjdbc sends untyped and the server types
     * from the statement.
     */
    private static <Q extends Query> Q bind(Q query, Object[] params) {
        for (int i = 0; i < params.length; i++) {
            // HQL infers a null's type from the query, so only native queries need the explicit
            // type.
            if (params[i] == null && query instanceof NativeQuery) {
                query.setParameter(i, null, StandardBasicTypes.TIMESTAMP);
            } else {
                query.setParameter(i, params[i]);
            }
        }
        return query;
    }

    /**
     * Binds named parameters of native SQL. A null goes untyped as above, except in
     * ":name IS NULL", where the server needs a type, so it goes as a null string.
     */
    private static NativeQuery bind(NativeQuery query, String sql, Map<String, Object> params) {
        params.forEach((name, value) -> {
            if (value != null) {
                query.setParameter(name, value);
            } else if (Pattern.compile("(?i):" + Pattern.quote(name) + "\\s+is\\s+null").matcher(sql).find()) {
                query.setParameter(name, null, StandardBasicTypes.STRING);
            } else {
                query.setParameter(name, null, StandardBasicTypes.TIMESTAMP);
            }
        });
        return query;
    }

    @Override
    public Serializable save(T o) {
        return run(session -> session.save(o));
    }

    @Override
    public void update(T o) {
        run(session -> {
            session.update(o);
            return null;
        });
    }

    @Override
    public void saveOrUpdate(T o) {
        run(session -> {
            session.saveOrUpdate(o);
            return null;
        });
    }

    @Override
    public T get(Class<T> c, Serializable id) {
        return run(session -> session.get(c, id));
    }

    @Override
    public T get(String hql, Object... params) {
        // Every matching row is fetched and the first is returned, so the HQL's order by decides
        // which row wins.
        List<T> list = find(hql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<T> find(String hql, Object... params) {
        return run(session -> bind(session.createQuery(hql), params).list());
    }

    @Override
    public List<T> find(String hql, List<Object> params) {
        return find(hql, params.toArray());
    }

    @Override
    public List<T> find(String hql, List<Object> params, int page, int rows) {
        // page is 1-based: page 1 starts at row 0, and page 3 of 20 rows starts at row 40.
        return run(session -> bind(session.createQuery(hql), params.toArray())
                .setFirstResult((page - 1) * rows)
                .setMaxResults(rows)
                .list());
    }

    @Override
    public Long count(String hql, List<Object> params) {
        return run(session -> (Long) bind(session.createQuery(hql), params.toArray()).uniqueResult());
    }

    @Override
    public int executeHql(String hql, Object... params) {
        return run(session -> bind(session.createQuery(hql), params).executeUpdate());
    }

    @Override
    public int executeSql(String sql, Object... params) {
        return run(session -> bind(session.createSQLQuery(sql), params).executeUpdate());
    }

    @Override
    public List findSQL(String sql, Object... params) {
        List list = run(session -> bind(session.createSQLQuery(sql), params).list());
        // bigint columns come back as BigInteger; callers read these lists as List<Long>
        list.replaceAll(v -> v instanceof BigInteger ? ((BigInteger) v).longValue() : v);
        return list;
    }

    @Override
    public List findSQL(String sql, Map<String, Object> params) {
        // Each row becomes a map from column label to value.
        return run(session -> bind(session.createSQLQuery(sql), sql, params)
                .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP)
                .list());
    }

    @Override
    public List<T> findSQL(String sql, Object[] params, Class<T> c) {
        return run(session -> bind(session.createSQLQuery(sql), params).addEntity(c).list());
    }

    @Override
    public List<T> findSQL(String sql, List<Object> params, int page, int rows, Class<T> c) {
        return run(session -> bind(session.createSQLQuery(sql), params.toArray())
                .addEntity(c)
                .setFirstResult((page - 1) * rows)
                .setMaxResults(rows)
                .list());
    }

    @Override
    public Map getSQL(String sql, Map<String, Object> params) {
        List<Map> list = findSQL(sql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Long countSQL(String sql, Object... params) {
        // PostgreSQL returns count(*) as bigint, which arrives as BigInteger, hence the cast to
        // Number.
        return run(session -> ((Number) bind(session.createSQLQuery(sql), params).uniqueResult()).longValue());
    }

    @Override
    public Long countSQL(String sql, List<Object> params) {
        return countSQL(sql, params.toArray());
    }
}

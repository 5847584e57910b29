package uz.akfadealer.desktop.common.dao.impl;

import org.hibernate.Session;

/**
 * DAO working on a session its owner supplies (BaseService passes its open session).
 */
public abstract class BaseSimpleDaoImpl<T> extends BaseDaoImpl<T> {

    /**
     * Re-declared abstract, so every subclass must supply the session that each call runs on.
     */
    @Override
    abstract public Session getCurrentSession();
}

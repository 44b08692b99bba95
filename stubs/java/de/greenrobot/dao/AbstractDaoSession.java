package de.greenrobot.dao;

/**
 * Stands in for the modified greenDAO fork. The app reaches its DAOs through the session's getters,
 * never by entity class, so registering keeps nothing.
 */
public class AbstractDaoSession {

    public AbstractDaoSession(Object db) {
    }

    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T, ?> dao) {
    }
}

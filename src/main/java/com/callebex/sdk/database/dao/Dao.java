/*
 * Generic persistence contract that each DAO in this package implements for one ActiveAndroid
 * model type.
 */
package com.callebex.sdk.database.dao;

import java.util.List;

public interface Dao<T> {

    public Long insert(T object);

    public void delete(T object);

    public void update(T object);

    public T findById(long id);

    public List<T> findAll();

}

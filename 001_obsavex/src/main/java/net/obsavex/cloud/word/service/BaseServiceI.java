package net.obsavex.cloud.word.service;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.hibernate.dialect.Dialect;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;

/**
 * Persistence calls every entity service offers. HQL and SQL take their values as named
 * parameters (:name); SQL rows are maps from column label to value.
 */
public interface BaseServiceI<T> {

	public T getById(Serializable id);

	public T getByHql(String hql);

	public T getByHql(String hql, Map<String, Object> params);

	/**
	 * All entities of the service's type.
	 */
	public List<T> find();

	/**
	 * The hql must select the service's entity type. Generics are erased, so a list of other
	 * objects only fails where an element is used as T.
	 */
	public List<T> find(String hql);

	public List<T> find(String hql, Map<String, Object> params);

	/**
	 * Pages are numbered from 1.
	 */
	public List<T> find(String hql, Map<String, Object> params, int page, int rows);

	/**
	 * One page of all entities of the service's type; pages are numbered from 1.
	 */
	public List<T> find(Integer page, Integer rows);

	/**
	 * Number of entities of the service's type.
	 */
	public Long count();

	public Long count(String hql);

	public Long count(String hql, Map<String, Object> params);

	public BigInteger countBySql(String sql);

	public BigInteger countBySql(String sql, Map<String, Object> params);

	public Serializable save(T o);

	public void saveOrUpdate(T o);

	public void update(T o);

	public void delete(T o);

	public void merge(T o);

	/**
	 * Rows are maps (Map<String, Object>) from column label to value; a key is also found in
	 * another case.
	 */
	public List findBySql(String sql);

	public List findBySql(String sql, Map<String, ?> params);

	public List findBySql(String sql, int page, int rows);

	public List findBySql(String sql, Map<String, ?> params, int page, int rows);

	/**
	 * Rows are maps (Map<String, Object>) from column label to value. Key case by type: 1 lower
	 * case, 2 upper case, otherwise as the database gives it. A non-null columns list receives the
	 * column labels when there is a row.
	 */
	public List findBySql2(String sql, Map<String, Object> params, List<String> columns, int type);

	public int executeSql(String sql);

	public int executeSql(String sql, Map<String, ?> params);

	public int executeHql(String hql, Map<String, Object> params);

	/**
	 * The work runs on the session's JDBC connection inside the current transaction. It must not
	 * close or commit that connection.
	 */
	public void doWork(Work work);

	public <R> R doReturningWork(ReturningWork<R> work);

	/**
	 * Runs a JDBC work that writes, in the current transaction.
	 */
	public void saveWork(Work work);

	/**
	 * Marks the running transaction for roll-back.
	 */
	public void rollback();

	public void flush();

	/**
	 * Detaches every loaded entity. Flush first when changes are pending, or they are dropped.
	 */
	public void clearSession();

	public Dialect getDialect();

	/**
	 * These tests read getDialect, so they reflect the configured dialect, not the live
	 * connection.
	 */
	public boolean isMySQL();

	public boolean isPostgreSQL();

	public boolean isOracle();

	public boolean isDmSQL();

	/**
	 * Whether a table or view of this name exists (name matched as given, in lower and in upper
	 * case).
	 */
	public boolean isTableExists(String tableName);
}

/*
 * Forwards every service call to the single injected BaseDaoI. On top of that it adds the
 * entity-wide queries built from the resolved type name, a flush after written JDBC work, dialect
 * tests, and a table lookup through JDBC metadata. The type is resolved once in the constructor
 * and shared by getById, find(), find(page, rows) and count(), so a subclass only has to name its
 * entity as the type argument.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.service.BaseServiceI;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the entity services: each call runs in a transaction (joining a running one) over the
 * one generic BaseDaoI bean. The entity type is the class's type argument T; entityClassName is
 * its name for HQL ("from " + entityClassName).
 */
@Transactional
@SuppressWarnings("unchecked")
public class BaseServiceImpl<T> implements BaseServiceI<T> {

	@Autowired
	private BaseDaoI<T> baseDao;

	protected Class<T> entityClass;

	protected String entityClassName;

	public BaseServiceImpl() {
		// Resolves T from the concrete subclass; for example, SysRoleServiceImpl extends
		// BaseServiceImpl<SysRole> gives SysRole. A class that leaves T unbound resolves to null,
		// and the entity-wide calls then have no name to query.
		entityClass = (Class<T>) ResolvableType.forClass(getClass()).as(BaseServiceImpl.class).getGeneric(0).resolve();
		// The fully qualified class name, which HQL accepts as the entity name in the "from "
		// queries below.
		entityClassName = entityClass != null ? entityClass.getName() : null;
	}

	protected BaseDaoI<T> getBaseDao() {
		return baseDao;
	}

	@Override
	public T getById(Serializable id) {
		return baseDao.getById(entityClass, id);
	}

	@Override
	public T getByHql(String hql) {
		return baseDao.getByHql(hql);
	}

	@Override
	public T getByHql(String hql, Map<String, Object> params) {
		return baseDao.getByHql(hql, params);
	}

	@Override
	public List<T> find() {
		return baseDao.find("from " + entityClassName);
	}

	@Override
	public List<T> find(String hql) {
		return baseDao.find(hql);
	}

	@Override
	public List<T> find(String hql, Map<String, Object> params) {
		return baseDao.find(hql, params);
	}

	@Override
	public List<T> find(String hql, Map<String, Object> params, int page, int rows) {
		return baseDao.find(hql, params, page, rows);
	}

	@Override
	public List<T> find(Integer page, Integer rows) {
		return baseDao.find("from " + entityClassName, page, rows);
	}

	@Override
	public Long count() {
		return baseDao.count("select count(*) from " + entityClassName);
	}

	@Override
	public Long count(String hql) {
		return baseDao.count(hql);
	}

	@Override
	public Long count(String hql, Map<String, Object> params) {
		return baseDao.count(hql, params);
	}

	@Override
	public BigInteger countBySql(String sql) {
		return baseDao.countBySql(sql);
	}

	@Override
	public BigInteger countBySql(String sql, Map<String, Object> params) {
		return baseDao.countBySql(sql, params);
	}

	@Override
	public Serializable save(T o) {
		return baseDao.save(o);
	}

	@Override
	public void saveOrUpdate(T o) {
		baseDao.saveOrUpdate(o);
	}

	@Override
	public void update(T o) {
		baseDao.update(o);
	}

	@Override
	public void delete(T o) {
		baseDao.delete(o);
	}

	@Override
	public void merge(T o) {
		baseDao.merge(o);
	}

	@Override
	public List findBySql(String sql) {
		return baseDao.findBySql(sql);
	}

	@Override
	public List findBySql(String sql, Map<String, ?> params) {
		// The wildcard map is cast, not copied, to the DAO's Map<String, Object>, so callers may
		// pass a map of any value type.
		return baseDao.findBySql(sql, (Map<String, Object>) params);
	}

	@Override
	public List findBySql(String sql, int page, int rows) {
		return baseDao.findBySql(sql, page, rows);
	}

	@Override
	public List findBySql(String sql, Map<String, ?> params, int page, int rows) {
		return baseDao.findBySql(sql, (Map<String, Object>) params, page, rows);
	}

	@Override
	public List findBySql2(String sql, Map<String, Object> params, List<String> columns, int type) {
		return baseDao.findBySql2(sql, params, columns, type);
	}

	@Override
	public int executeSql(String sql) {
		return baseDao.executeSql(sql);
	}

	@Override
	public int executeSql(String sql, Map<String, ?> params) {
		return baseDao.executeSql(sql, (Map<String, Object>) params);
	}

	@Override
	public int executeHql(String hql, Map<String, Object> params) {
		return baseDao.executeHql(hql, params);
	}

	@Override
	public void doWork(Work work) {
		baseDao.doWork(work);
	}

	@Override
	public <R> R doReturningWork(ReturningWork<R> work) {
		return baseDao.doReturningWork(work);
	}

	@Override
	public void saveWork(Work work) {
		baseDao.doWork(work);
		// Flushing right after the work writes the session's pending entity changes to the
		// database inside the same transaction, before this call returns.
		baseDao.flush();
	}

	@Override
	public void rollback() {
		baseDao.rollback();
	}

	@Override
	public void flush() {
		baseDao.flush();
	}

	@Override
	public void clearSession() {
		baseDao.clearSession();
	}

	@Override
	public Dialect getDialect() {
		return baseDao.getDialect();
	}

	@Override
	public boolean isMySQL() {
		// instanceof also accepts subclasses, so versioned dialects such as MySQL5Dialect count as
		// MySQL; the Oracle and PostgreSQL tests below work the same way.
		return getDialect() instanceof MySQLDialect;
	}

	@Override
	public boolean isPostgreSQL() {
		return getDialect() instanceof PostgreSQL81Dialect;
	}

	@Override
	public boolean isOracle() {
		return getDialect() instanceof Oracle8iDialect;
	}

	/**
	 * DM (Dameng) dialects come from the database maker's jar; they are known by class name.
	 */
	@Override
	public boolean isDmSQL() {
		// Matches on the simple class name only, e.g. a dialect class named DmDialect in any
		// package. Unlike the instanceof tests, this one throws if getDialect returns null.
		return getDialect().getClass().getSimpleName().startsWith("Dm");
	}

	@Override
	public boolean isTableExists(final String tableName) {
		// A null or empty name answers false at once, without opening a JDBC work.
		if (tableName == null || tableName.isEmpty())
			return false;
		return baseDao.doReturningWork(new ReturningWork<Boolean>() {
			@Override
			public Boolean execute(Connection connection) throws SQLException {
				DatabaseMetaData meta = connection.getMetaData();
				// The ordered set tries the name as given, then in lower case and in upper case,
				// dropping repeats: "Stk_Dict" makes three lookups, while "stk_dict" makes two.
				Set<String> names = new LinkedHashSet<String>();
				names.add(tableName);
				names.add(tableName.toLowerCase());
				names.add(tableName.toUpperCase());
				for (String name : names) {
					// Null catalog and schema patterns search every catalog and schema the
					// connection can see. The name is a JDBC pattern, in which _ and % act as
					// wildcards. try-with-resources closes each result set, also when the method
					// returns early.
					try (ResultSet rs = meta.getTables(null, null, name, new String[] { "TABLE", "VIEW" })) {
						if (rs.next())
							return true;
					}
				}
				return false;
			}
		});
	}
}

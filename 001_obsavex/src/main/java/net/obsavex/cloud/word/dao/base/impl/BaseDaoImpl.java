package net.obsavex.cloud.word.dao.base.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.config.IgnoreCaseResultTransformer;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.dao.base.NullValue;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate 5 implementation of BaseDaoI over the SessionFactory's current session. Every call
 * joins the running transaction, or runs in one of its own when there is none. Query values are
 * bound as named parameters; a NullValue binds a typed null, a collection or array a list.
 */
@Transactional
public class BaseDaoImpl<T> implements BaseDaoI<T> {

	private SessionFactory sessionFactory;

	@Autowired
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	protected Session getCurrentSession() {
		// Needs a session bound to the running transaction; the class-level @Transactional opens
		// one for calls made through the Spring proxy.
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Binds the values whose names the query uses; other entries of the map are left out.
	 */
	protected void setParameters(Query<?> q, Map<String, Object> params) {
		if (params == null || params.isEmpty())
			return;
		// Only named parameters are listed, so one params map can serve several queries;
		// positional ? parameters are never bound from it.
		Set<String> names = q.getParameterMetadata().getNamedParameterNames();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String name = e.getKey();
			if (!names.contains(name))
				continue;
			Object value = e.getValue();
			if (value instanceof NullValue) {
				// A bare null gives Hibernate no type to bind; NullValue supplies it.
				q.setParameter(name, null, ((NullValue) value).getType());
			} else if (value instanceof Collection) {
				// Collections and arrays expand into a list, for use as IN (:name).
				q.setParameterList(name, (Collection<?>) value);
			} else if (value instanceof Object[]) {
				q.setParameterList(name, (Object[]) value);
			} else {
				q.setParameter(name, value);
			}
		}
	}

	/**
	 * Pages are numbered from 1; a page below 1 is the first page, rows below 1 means no paging.
	 */
	protected void setPage(Query<?> q, int page, int rows) {
		if (rows > 0) {
			// Example: page 3 with 20 rows skips 40 rows; page 0 or -1 is treated as page 1.
			q.setFirstResult((Math.max(page, 1) - 1) * rows);
			q.setMaxResults(rows);
		}
	}

	@Override
	public Serializable save(T o) {
		return getCurrentSession().save(o);
	}

	@Override
	public void delete(T o) {
		getCurrentSession().delete(o);
	}

	@Override
	public void update(T o) {
		getCurrentSession().update(o);
	}

	@Override
	public void saveOrUpdate(T o) {
		getCurrentSession().saveOrUpdate(o);
	}

	@Override
	public T getById(Class<T> c, Serializable id) {
		// get gives null, not an exception, when no row has this id.
		return getCurrentSession().get(c, id);
	}

	@Override
	public T getByHql(String hql) {
		return getByHql(hql, null);
	}

	@Override
	public T getByHql(String hql, Map<String, Object> params) {
		// At most one row is fetched, so several matches give the first one instead of an error;
		// without an order by, which one is not fixed.
		List<T> l = find(hql, params, 1, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public List<T> find(String hql) {
		// Page and rows of 0 turn paging off.
		return find(hql, null, 0, 0);
	}

	@Override
	public List<T> find(String hql, Map<String, Object> params) {
		return find(hql, params, 0, 0);
	}

	@Override
	public List<T> find(String hql, int page, int rows) {
		return find(hql, null, page, rows);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> find(String hql, Map<String, Object> params, int page, int rows) {
		Query<T> q = getCurrentSession().createQuery(hql);
		setParameters(q, params);
		setPage(q, page, rows);
		return q.list();
	}

	@Override
	public Long count(String hql) {
		return count(hql, null);
	}

	@Override
	public Long count(String hql, Map<String, Object> params) {
		Query<?> q = getCurrentSession().createQuery(hql);
		setParameters(q, params);
		Object v = q.uniqueResult();
		// A null result counts as 0; a result that is not a Number throws ClassCastException.
		return v == null ? 0L : ((Number) v).longValue();
	}

	@Override
	public int executeHql(String hql) {
		return executeHql(hql, null);
	}

	@Override
	public int executeHql(String hql, Map<String, Object> params) {
		Query<?> q = getCurrentSession().createQuery(hql);
		setParameters(q, params);
		return q.executeUpdate();
	}

	@Override
	public List<Map> findBySql(String sql) {
		return findBySql(sql, null, 0, 0);
	}

	@Override
	public List<Map> findBySql(String sql, int page, int rows) {
		return findBySql(sql, null, page, rows);
	}

	@Override
	public List<Map> findBySql(String sql, Map<String, Object> param) {
		return findBySql(sql, param, 0, 0);
	}

	/**
	 * Rows come back as maps from column label to value; a key is also found in another case.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Map> findBySql(String sql, Map<String, Object> param, int page, int rows) {
		NativeQuery<?> q = getCurrentSession().createNativeQuery(sql);
		setParameters(q, param);
		setPage(q, page, rows);
		q.setResultTransformer(IgnoreCaseResultTransformer.INSTANCE);
		return (List<Map>) q.list();
	}

	@Override
	public List<Map> findBySql2(String sql, Map<String, Object> map2, List<String> orderSql, int openPageType) {
		return findBySql2(sql, map2, orderSql, openPageType, 0, 0);
	}

	/**
	 * Rows come back as maps from column label to value, in the order of the select list. The key
	 * case follows type: 1 lower case, 2 upper case, otherwise as the database gives it. When
	 * orderSql is not null and there is a row, it receives the column labels in that order.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Map> findBySql2(String sql, final Map<String, Object> map2, final List<String> orderSql,
			final int type, final int page, final int rows) {
		NativeQuery<?> q = getCurrentSession().createNativeQuery(sql);
		setParameters(q, map2);
		setPage(q, page, rows);
		// A new transformer per call, since it carries the label list and drops it after the first
		// row.
		q.setResultTransformer(new RowMapTransformer(type, orderSql));
		return (List<Map>) q.list();
	}

	private static class RowMapTransformer implements ResultTransformer {
		private static final long serialVersionUID = 1L;
		private final int type;
		private List<String> labels;

		RowMapTransformer(int type, List<String> labels) {
			this.type = type;
			this.labels = labels;
		}

		@Override
		public Object transformTuple(Object[] tuple, String[] aliases) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < tuple.length; i++) {
				String key = aliases[i];
				// Null labels stay null keys. Two labels equal after case folding share one entry:
				// the later value wins, in the first one's position.
				if (key != null) {
					if (type == 1)
						key = key.toLowerCase();
					else if (type == 2)
						key = key.toUpperCase();
				}
				row.put(key, tuple[i]);
			}
			// Labels are taken from the first row only and the reference is then dropped, so later
			// rows do not append again; no rows leaves the list untouched.
			if (labels != null) {
				labels.addAll(row.keySet());
				labels = null;
			}
			return row;
		}

		@Override
		@SuppressWarnings("rawtypes")
		public List transformList(List collection) {
			return collection;
		}
	}

	@Override
	public int executeSql(String sql) {
		return executeSql(sql, null);
	}

	@Override
	public int executeSql(String sql, Map<String, Object> params) {
		NativeQuery<?> q = getCurrentSession().createNativeQuery(sql);
		setParameters(q, params);
		return q.executeUpdate();
	}

	@Override
	public BigInteger countBySql(String sql) {
		return countBySql(sql, null);
	}

	@Override
	public BigInteger countBySql(String sql, Map<String, Object> param) {
		NativeQuery<?> q = getCurrentSession().createNativeQuery(sql);
		setParameters(q, param);
		// uniqueResult throws when the query returns more than one row.
		Object v = q.uniqueResult();
		// The count's type depends on the database driver; every Number type ends up as
		// BigInteger, with any fraction of a BigDecimal dropped.
		if (v == null)
			return BigInteger.ZERO;
		if (v instanceof BigInteger)
			return (BigInteger) v;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toBigInteger();
		return BigInteger.valueOf(((Number) v).longValue());
	}

	/**
	 * Marks the running transaction for roll-back; it is rolled back when it ends.
	 */
	@Override
	public void rollback() {
		Transaction tx = getCurrentSession().getTransaction();
		// Without an active transaction nothing is marked.
		if (tx.isActive())
			tx.markRollbackOnly();
	}

	/**
	 * The transaction manager commits when the transaction ends; this writes the pending changes
	 * now.
	 */
	@Override
	public void commit() {
		// Flushing sends the SQL but does not commit; a later roll-back still undoes it.
		getCurrentSession().flush();
	}

	@Override
	public void doWork(Work work) {
		getCurrentSession().doWork(work);
	}

	@Override
	public <R> R doReturningWork(ReturningWork<R> work) {
		return getCurrentSession().doReturningWork(work);
	}

	@Override
	public Dialect getDialect() {
		// Assumes the SessionFactory is Hibernate's own implementation; any other type makes this
		// cast fail.
		return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect();
	}

	@Override
	public void evict(T entity) {
		getCurrentSession().evict(entity);
	}

	@Override
	public void flush() {
		getCurrentSession().flush();
	}

	@Override
	public void clearSession() {
		getCurrentSession().clear();
	}

	@Override
	public void merge(T entity) {
		getCurrentSession().merge(entity);
	}

	@Override
	public <E> Object loadT(Class<E> classs, String pk) {
		// get, not load, so a missing row gives null rather than a proxy.
		return getCurrentSession().get(classs, pk);
	}
}

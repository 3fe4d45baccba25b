package net.obsavex.cloud.word.dao.base;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.hibernate.dialect.Dialect;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;

public interface BaseDaoI<T>{
	/**
	 * Paged variant of findBySql2 selected by openPageType; semantics of the type code are set by
	 * the implementation.
	 */
	public List<Map> findBySql2(String sql, final Map<String, Object> map2,final List<String> orderSql,int openPageType);
	/**
	 * 保存一个对象
	 * 
	 * @param o
	 */
	public Serializable save(T o);

	/**
	 * 删除一个对象
	 * 
	 * @param o
	 */
	public void delete(T o);

	/**
	 * 修改一个对象
	 * 
	 * @param o
	 */
	public void update(T o);

	/**
	 * 保存或修改一个对象
	 * 
	 * @param o
	 */
	public void saveOrUpdate(T o);

	/**
	 * 通过class 获取一个对象
	 * 
	 * @param c
	 * @param id
	 */
	public T getById(Class<T> c, Serializable id);

	/**
	 * 通过hql 查询一个对象
	 * 
	 * @param hql
	 */
	public T getByHql(String hql);



	/**
	 * 通过hql 查询一个对象
	 * 
	 * @param hql
	 */
	public T getByHql(String hql, Map<String, Object> params);

	/**
	 * 通过hql 查询一组对象
	 * 
	 * @param hql
	 */
	public List<T> find(String hql);

	/**
	 * 通过hql 查询一组对象
	 * 
	 * @param hql
	 */
	public List<T> find(String hql, Map<String, Object> params);

	/**
	 * Pages are selected by page number and rows per page.
	 */
	public List<T> find(String hql, final int page, final int rows);

	/**
	 * 通过hql 查询一组对象
	 * 
	 * @param hql
	 */
	public List<T> find(final String hql, Map<String, Object> params, final int page, final int rows);

	/**
	 * 执行count查询
	 * 
	 * @param hql
	 */
	public Long count(String hql);

	/**
	 * 执行count查询
	 * 
	 * @param hql
	 * @param params
	 */
	public Long count(String hql, Map<String, Object> params);

	/**
	 * 执行hql 语句,修改，删除
	 * 
	 * @param hql
	 */
	public int executeHql(String hql);

	/**
	 * 执行hql 语句,修改，删除
	 * 
	 * @param hql
	 */
	public int executeHql(String hql, Map<String, Object> params);

	/**
	 * sql 语句查询返回 List中为map
	 * 
	 * @param sql
	 * @return List map
	 */
	public List<Map> findBySql(String sql);
	/**
	 * @param sql
	 * @param page
	 * @param rows
	 */
	public List<Map> findBySql(String sql,int page, int rows);
	/**
	 * @param sql
	 * @param param
	 */
	public List<Map> findBySql(String sql, Map<String, Object> param);
	/**
	 * @param sql
	 * @param param
	 */
	public List<Map> findBySql(String sql, Map<String, Object> param, int page, int rows);


	/**
	 * 执行sql 语句,修改，删除
	 * 
	 * @param sql
	 */
	public int executeSql(String sql);

	/**
	 * 执行sql 语句,修改，删除
	 * 
	 * @param sql
	 */
	public int executeSql(String sql, Map<String, Object> params);

	/**
	 * sql 语句查询
	 * 
	 * @param sql
	 */
	public List<Map> findBySql2(String sql,final Map<String, Object> map2,final List<String> orderSql, final int type, final int page, final int rows);

	
	/**
	 * sql 语句总条数count
	 * 
	 * @param sql
	 */
	public BigInteger countBySql(String sql);
	/**
	 * @param sql
	 * @param param
	 */
	public BigInteger countBySql(String sql,Map<String, Object> param);
	
	/**
	 * rollback
	 */
	public void rollback(); 
	/**
	 * 提交会话 若开启了会话，则必须要提交会话
	 * 
	 */
	
	public void commit();
	
	/**
	 * 执行JDBC操作
	 */
	public void doWork(Work work);
	
	/**
	 * 执行JDBC查询并返回
	 */
	public <R> R doReturningWork(ReturningWork<R> work);
	
	/**
	 * 返回数据库方言
	 */
	public Dialect getDialect();
	
	/**
	 * 清除实体
	 * @param entity
	 */
	public void evict(T entity);
	
	/**
	 * 刷新会话
	 */
	public void flush();
	
	/**
	 * 清除缓存
	 */
	public void clearSession();
	
	/**
	 * Copies the entity state onto the managed instance; the result is not returned.
	 */
	public void merge(T entity);
	
	/**
	 * 按主键取实体对象
	 */
	public <T> Object loadT(Class<T> classs, String pk);
	
}

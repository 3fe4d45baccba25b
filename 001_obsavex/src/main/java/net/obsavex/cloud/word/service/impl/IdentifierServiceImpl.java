/*
 * Hands out per-table numeric ids from a Redis hash counter and keeps a row per table in
 * cr_identifier whose stored maximum stays ahead of that counter in blocks of 1000. getNextId
 * increments the Redis field for a table name and, on certain remainders, runs a JDBC work unit
 * that reads and raises the stored reservation, jumping the counter forward when the database is
 * ahead. At startup initRedis makes hash values serialize as decimal strings, loads every stored
 * row, registers component tables, and then brings the lower of Redis and the database up to the
 * higher. saveNextId and saveSequenceValueDirect raise a table's counter or stored value toward a
 * given id without lowering an existing value.
 */
package net.obsavex.cloud.word.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrIdentifier;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.SystemService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("identifierService")
public class IdentifierServiceImpl extends BaseServiceImpl<CrIdentifier> implements IdentifierService {

	/**
	 * Size of each reserved range; stored maximums are rounded up to the next multiple of this
	 * value.
	 */
	private static final long IDENTIFIER_BLOCK_SIZE = 1000L;

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	private RedisTemplate<String, Long> redisTemplate;

	@Autowired
	private SystemService systemService;

	/**
	 * Reassigned in initRedis from the template after its hash value serializer has been changed.
	 */
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, Long> hashOperations;

	@Autowired
	private BaseDaoI<CrIdentifier> baseDao;

	@Autowired
	PlatformTransactionManager transactionManager;

	@Override
	@Transactional
	public long getNextId(String tableName) {
		// An empty or null name shares the single "_" counter.
		tableName = StringUtils.isEmpty(tableName) ? "_" : tableName;
		// Redis hash increment is atomic, so concurrent callers get distinct values for the same
		// field; a missing field counts from 0, so a new sequence first yields 1.
		long nextID = hashOperations.increment(RedisConstants.REDIS_SEQUENCE, tableName, 1);
		// 判断是否需要重新取块，在redis清空数据及初始化数据后可能出现小于的情况
		// 如果实际的ID值小于保留块的最大值，不做处理
		long m = nextID % IDENTIFIER_BLOCK_SIZE;
		// Reconciles with the database on the first id of each block of 1000 (the first id of a
		// sequence, and the first one after Redis was reseeded at the stored maximum), at each
		// multiple of 1000, and when the remainder is 5. For example, 2000, 2001 and 2005 check,
		// but 2002 through 2004 do not.
		if (m == 1 || m == 0 || m == 5) {
			// The work object carries nextID in and, when the database was ahead, the adjusted
			// flag and the jumped value back out.
			NextBlockWork work = new NextBlockWork(tableName, nextID);
			doWork(work);
			// The database value wins only when the stored maximum is already past the Redis
			// counter. The Redis field is advanced by the difference, so concurrent adjustments
			// still receive distinct values; a value past the reservation reserves its own block.
			if (work.adjusted && nextID < work.value) {
				// 更新
				nextID = hashOperations.increment(RedisConstants.REDIS_SEQUENCE, tableName, work.value - nextID);
				// Runs when other increments landed between the two calls; for example, work.value
				// 3457 but result 3460 runs NextBlockWork(3460), whose newMax 4000 equals the
				// stored value so nothing is written, while a result of 4100 would raise the
				// stored value to 5000.
				if (nextID > work.value) {
					doWork(new NextBlockWork(tableName, nextID));
				}
			}
		}
		return nextID;
	}

	/**
	 * Reserves the block containing value: the stored maximum becomes the next multiple of 1000
	 * above value unless the stored one is already higher, in which case value and adjusted are
	 * set so the caller can jump ahead. Select and write share one connection with autocommit off.
	 */
	class NextBlockWork implements Work {

		private String tableName;
		/**
		 * In: the id to cover. Out: dbValue + 1 when the stored maximum was past the computed
		 * block end.
		 */
		private long value;
		private long dbValue;
		private boolean adjusted;

		public NextBlockWork(String tableName, long value) {
			this.tableName = tableName;
			this.value = value;
		}

		public void execute(Connection connection) throws SQLException {
			boolean autoCommit = connection.getAutoCommit();
			try {
				connection.setAutoCommit(false);
				// Next multiple of 1000 strictly above value: 999 gives 1000, 2000 gives 3000,
				// 2001 gives 3000.
				long newMax = (value / IDENTIFIER_BLOCK_SIZE + 1) * IDENTIFIER_BLOCK_SIZE;
				// 起始从1开始
				if (value == 1)
					newMax = IDENTIFIER_BLOCK_SIZE;
				// 是否存在
				boolean f = false;
				PreparedStatement ps = null;
				try {
					ps = connection.prepareStatement("select id_value from cr_identifier where table_name = ?");
					ps.setString(1, tableName);
					ResultSet query = ps.executeQuery();
					try {
						// Only the first returned row is used.
						if (query.next()) {
							// 存在
							dbValue = query.getLong(1);
							f = true;
						}
					} finally {
						query.close();
					}
				} catch (SQLException e) {
					// A failed select is printed and not rethrown, leaving f false so the insert
					// branch runs next.
					e.printStackTrace();
				} finally {
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
				}
				try {
					if (!f) {
						// No row yet: it is created already at the block end, reserving the whole
						// first block.
						ps = connection.prepareStatement("insert into cr_identifier (id_value, table_name) values(?,?)");
						ps.setLong(1, newMax);
						ps.setString(2, tableName);
						ps.executeUpdate();
						connection.commit();
					} else if (newMax != dbValue) {
						// 使用了数据库中的最大值
						if (newMax < dbValue) {
							adjusted = true;
							// The stored maximum is ahead of Redis, so the caller must jump to
							// just past it. The new reservation then rounds up to the end of the
							// block of 1000. For example, dbValue 3456 gives value 3457 and
							// newMax 4000.
							value = dbValue + 1;
							newMax = (dbValue / IDENTIFIER_BLOCK_SIZE + 1) * IDENTIFIER_BLOCK_SIZE;
							// 起始从1开始
							if (dbValue == 1)
								newMax = IDENTIFIER_BLOCK_SIZE;
						}
						// 不是相同的最大值都需要更新
						ps = connection.prepareStatement("update cr_identifier set id_value = ? where table_name = ? and id_value < ?");
						// The id_value < newMax guard lets the update only raise the stored value;
						// if another connection already stored more, no row changes. For example
						// value 3001 with stored 3000 gives newMax 4000 and raises it.
						ps.setLong(1, newMax);
						ps.setString(2, tableName);
						ps.setLong(3, newMax);
						ps.executeUpdate();
						connection.commit();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reached for the setAutoCommit call or unchecked exceptions, since SQL errors
				// from the statements are caught inside.
				connection.rollback();
			} finally {
				// Restores the autocommit mode read at entry, so the connection is handed back as
				// it came.
				connection.setAutoCommit(autoCommit);
			}
		}
	};

	/**
	 * Stores value exactly, with no rounding to a block, as the table's maximum; an existing row
	 * changes only when it holds less. For example stored 3000 with value 2500 writes nothing,
	 * while value 3217 writes 3217.
	 */
	class SequenceSaveWork implements Work {

		private String tableName;
		private long value;

		public SequenceSaveWork(String tableName, long value) {
			this.tableName = tableName;
			this.value = value;
		}

		public void execute(Connection connection) throws SQLException {
			boolean autoCommit = connection.getAutoCommit();
			try {
				connection.setAutoCommit(false);
				long dbv = value;
				// 是否存在
				boolean f = false;
				PreparedStatement ps = null;
				try {
					ps = connection.prepareStatement("select id_value from cr_identifier where table_name = ?");
					ps.setString(1, tableName);
					ResultSet query = ps.executeQuery();
					try {
						if (query.next()) {
							// 存在
							dbv = query.getLong(1);
							f = true;
						}
					} finally {
						query.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
				}
				// 更新最大值
				try {
					if (!f) {
						ps = connection.prepareStatement("insert into cr_identifier (id_value, table_name) values(?,?)");
						ps.setLong(1, value);
						ps.setString(2, tableName);
						ps.executeUpdate();
						connection.commit();
					} else if (dbv < value) {
						ps = connection.prepareStatement("update cr_identifier set id_value = ? where table_name = ? and id_value < ?");
						ps.setLong(1, value);
						ps.setString(2, tableName);
						ps.setLong(3, value);
						ps.executeUpdate();
						connection.commit();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
				}

			} catch (Exception e) {
				e.printStackTrace();
				connection.rollback();
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		}
	};

	/**
	 * Writes the larger of value and the stored maximum back with no guard, inserting when no row
	 * exists; getValue then returns that larger number. For example value 1200 with stored 3000
	 * writes 3000 and getValue returns 3000.
	 */
	class MaxValueWork implements Work {

		private String tableName;
		private long value;

		long getValue() {
			return value;
		}

		public MaxValueWork(String tableName, long value) {
			this.tableName = tableName;
			this.value = value;
		}

		public void execute(Connection connection) throws SQLException {
			boolean autoCommit = connection.getAutoCommit();
			try {
				connection.setAutoCommit(false);
				// Stays 0 when the row is absent, so the insert stores value as given.
				long maxValue = 0l;
				boolean f = false;
				PreparedStatement ps = null;
				try {
					ps = connection.prepareStatement("select id_value from cr_identifier where table_name = ?");
					ps.setString(1, tableName);
					ResultSet query = ps.executeQuery();
					try {
						if (query.next()) {
							f = true;
							maxValue = query.getLong(1);
						}
					} finally {
						query.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null)
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
				}
				// 更新最大值
				value = Math.max(value, maxValue);
				try {
					String sql = "update cr_identifier set id_value = ? where table_name = ?";
					if (!f) {
						sql = "insert into cr_identifier (id_value, table_name) values(?,?)";
					}
					ps = connection.prepareStatement(sql);
					ps.setLong(1, value);
					ps.setString(2, tableName);
					ps.executeUpdate();
					connection.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				connection.rollback();
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		}
	};

	/**
	 * Walks every cr_identifier row and raises the Redis field to the stored maximum when the
	 * field is missing or lower; it never lowers Redis, writes nothing to the database, and only
	 * prints errors.
	 */
	class RedisSyncWork implements Work {
		public void execute(Connection connection) throws SQLException {
			try {
				PreparedStatement ps = null;
				try {
					ps = connection.prepareStatement("select table_name, id_value from cr_identifier");
					ResultSet query = ps.executeQuery();
					try {
						while (query.next()) {
							String tableName = query.getString(1);
							// getLong returns 0 for SQL NULL, so a null id_value is treated as 0.
							Long maxValue = query.getLong(2);
							if (!hashOperations.hasKey(RedisConstants.REDIS_SEQUENCE, tableName)) {
								hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, maxValue);
							} else if (hashOperations.get(RedisConstants.REDIS_SEQUENCE, tableName) < maxValue) {
								hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, maxValue);
							}
						}
					} finally {
						query.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads all rows in one transaction and registers components in a second before touching
	 * Redis, so the reconciliation loop works from rows read before any of its own writes.
	 */
	@PostConstruct
	public void initRedis() {
		// Stores hash values as decimal strings, the form Redis hash increments require, and reads
		// parse them back to Long.
		redisTemplate.setHashValueSerializer(new GenericToStringSerializer<Long>(Long.class));
		hashOperations = redisTemplate.opsForHash();
		// 首先取序列数据，以便比较重启时不清空缓存更新序列
		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		final List<CrIdentifier> list = (List<CrIdentifier>) transactionTemplate.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				return baseDao.find("from CrIdentifier");
			}
		});
		// 检查和设置一些表的实体类注册状态
		transactionTemplate = new TransactionTemplate(transactionManager);
		transactionTemplate.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				initComponentRegister();
				return null;
			}
		});
		// For each stored table a missing or lower Redis field takes the database value, and a
		// higher Redis value is written to the database; equal values are left alone. For example
		// Redis 4321 with stored 4000 stores 4321, with no block rounding.
		for (CrIdentifier identifier : list) {
			String tableName = identifier.getTableName();
			long dbv = identifier.getValue();
			if (!hashOperations.hasKey(RedisConstants.REDIS_SEQUENCE, tableName)) {
				hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, dbv);
				System.out.println(new StringBuilder(tableName).append(" - dbv: ").append(dbv).toString());
			} else {
				try {
					Long redisv = hashOperations.get(RedisConstants.REDIS_SEQUENCE, tableName);
					// A null read, from a field removed after hasKey, changes nothing.
					if (redisv != null && redisv < dbv) {
						hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, dbv);
						System.out.println(new StringBuilder(tableName).append(" - redis: ").append(dbv).toString());
						// 更新数据库中的值
						saveNextId(tableName, dbv);
					} else if (redisv != null && redisv > dbv) {
						// 更新数据库中的值
						System.out.println(new StringBuilder("updating sequence ").append(tableName).append(": ").append(dbv).append(" -> ").append(redisv).toString());
						final long v = redisv;
						new TransactionTemplate(transactionManager).execute(new TransactionCallback() {
							@Override
							public Object doInTransaction(TransactionStatus status) {
								saveSequenceValueDirect(tableName, v);
								return v;
							}
						});
					}
				} catch (Throwable unexpected) {
					// Errors are caught per table, so one failing entry does not stop the rest of
					// the loop.
					unexpected.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same as saveNextId; a counter already at or above id is left unchanged.
	 */
	@Override
	@Transactional
	public void setNextId(String tableName, long id) {
		saveNextId(tableName, id);
	}

	/**
	 * The counter holds the last id handed out, so after this the next getNextId returns one more.
	 * For example Redis 120 and id 2500 with stored 3000: newMax 3000 matches, nothing is written
	 * and Redis becomes 2500; with stored 5200 instead, Redis becomes 5201 and the stored value
	 * 6000.
	 */
	@Override
	@Transactional
	public void saveNextId(String tableName, long id) {
		tableName = StringUtils.isEmpty(tableName) ? "_" : tableName;
		Long nextID = hashOperations.get(RedisConstants.REDIS_SEQUENCE, tableName);
		// A missing field is seeded with id and, because nextID then equals id, no database work
		// follows.
		if (nextID == null) {
			hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, id);
			nextID = id;
		}
		// 判断是否需要重新取块，在redis清空数据及初始化数据后可能出现大于的情况
		boolean f = nextID < id;
		if (f) {
			NextBlockWork work = new NextBlockWork(tableName, id);
			doWork(work);
			// work.value is id itself unless the database was ahead, in which case it is the
			// stored maximum plus 1.
			hashOperations.put(RedisConstants.REDIS_SEQUENCE, tableName, work.value);
			logger.info(tableName + " - redis: " + work.value);
			// The reservation should not leave Redis below the requested id. This is logged if it
			// does.
			if (work.value < id) {
				logger.error(tableName + " - saveNextId: " + id);
			}
		}
	}

	@Override
	@Transactional
	public void initComponentRegister() {
		doWork(new ComponentRegisterWork());
	}

	/**
	 * Registers each of four fixed table names that systemService reports as existing; the
	 * connection is used only to roll back when a check or registration throws, and the exception
	 * is not rethrown.
	 */
	class ComponentRegisterWork implements Work {
		public void execute(Connection connection) throws SQLException {
			try {
				// 检查相关表及实体注册状态
				for (String tableName : new String[] { "CR_TASK_RULE_MSG", "CR_TASK_TPL", "CR_DATA_TYPE", "CR_REPORT" }) {
					if (systemService.isTableExists(tableName)) {
						systemService.registerTableName(tableName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				connection.rollback();
			}
		}
	};

	/**
	 * Touches only the database, not Redis, and stores id without block rounding; initRedis calls
	 * it inside its own TransactionTemplate.
	 */
	@Override
	public void saveSequenceValueDirect(String tableName, long id) {
		tableName = StringUtils.isEmpty(tableName) ? "_" : tableName;
		SequenceSaveWork work = new SequenceSaveWork(tableName, id);
		doWork(work);
	}
}

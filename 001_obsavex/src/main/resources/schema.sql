-- Tables that the hand-written SQL uses and no @Entity maps (PostgreSQL). Run at start; a statement
-- that fails is skipped.
CREATE TABLE IF NOT EXISTS sys_config_info (
	cfg_key VARCHAR(200) NOT NULL PRIMARY KEY,
	cfg_value VARCHAR(4000)
);

-- Direct filing (client side): regulators by template path, the regulators' direct filing accounts,
-- the history of filings sent
CREATE TABLE IF NOT EXISTS cr_regulator (
	regulator_id VARCHAR(64) NOT NULL PRIMARY KEY,
	regulator_code VARCHAR(64),
	regulator_name VARCHAR(200),
	template_path VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS cr_direct_config (
	io_code VARCHAR(64) NOT NULL,
	io_type VARCHAR(64),
	comp_id VARCHAR(64),
	regulator_id VARCHAR(64),
	user_name VARCHAR(200),
	user_pwd VARCHAR(200),
	key_content BYTEA,
	enabled CHAR(1) DEFAULT '1',
	default_io CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS cr_report_direct_his (
	request_handle VARCHAR(64) NOT NULL PRIMARY KEY,
	report_id VARCHAR(64),
	request_begin_time TIMESTAMP,
	request_enq_time TIMESTAMP,
	direct_send_time TIMESTAMP,
	direct_resp_time TIMESTAMP,
	direct_handle VARCHAR(64),
	direct_resp_code VARCHAR(20),
	direct_check_flag BOOLEAN,
	direct_resp_msg VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS cr_company_entity_code (
	regulator_id VARCHAR(64) NOT NULL,
	company_id VARCHAR(64) NOT NULL,
	entity_code VARCHAR(64),
	PRIMARY KEY (regulator_id, company_id)
);

-- Fund reports: investors per report, disclosure violations found by IllegalDiscTask
CREATE TABLE IF NOT EXISTS pof_report_user_map (
	user_id VARCHAR(64) NOT NULL,
	report_id VARCHAR(64) NOT NULL,
	stock_code VARCHAR(64),
	report_mark_date DATE
);
CREATE TABLE IF NOT EXISTS pof_illegal_disc (
	stock_code VARCHAR(64),
	andate DATE,
	prompt VARCHAR(1000)
);

-- Quartz job store (quartz.properties: PostgreSQLDelegate, prefix QRTZ_), the tables of Quartz's
-- tables_postgres.sql
CREATE TABLE IF NOT EXISTS qrtz_job_details (
	sched_name VARCHAR(120) NOT NULL,
	job_name VARCHAR(200) NOT NULL,
	job_group VARCHAR(200) NOT NULL,
	description VARCHAR(250) NULL,
	job_class_name VARCHAR(250) NOT NULL,
	is_durable BOOL NOT NULL,
	is_nonconcurrent BOOL NOT NULL,
	is_update_data BOOL NOT NULL,
	requests_recovery BOOL NOT NULL,
	job_data BYTEA NULL,
	PRIMARY KEY (sched_name, job_name, job_group)
);
CREATE TABLE IF NOT EXISTS qrtz_triggers (
	sched_name VARCHAR(120) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	job_name VARCHAR(200) NOT NULL,
	job_group VARCHAR(200) NOT NULL,
	description VARCHAR(250) NULL,
	next_fire_time BIGINT NULL,
	prev_fire_time BIGINT NULL,
	priority INTEGER NULL,
	trigger_state VARCHAR(16) NOT NULL,
	trigger_type VARCHAR(8) NOT NULL,
	start_time BIGINT NOT NULL,
	end_time BIGINT NULL,
	calendar_name VARCHAR(200) NULL,
	misfire_instr SMALLINT NULL,
	job_data BYTEA NULL,
	PRIMARY KEY (sched_name, trigger_name, trigger_group),
	FOREIGN KEY (sched_name, job_name, job_group) REFERENCES qrtz_job_details (sched_name, job_name, job_group)
);
CREATE TABLE IF NOT EXISTS qrtz_simple_triggers (
	sched_name VARCHAR(120) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	repeat_count BIGINT NOT NULL,
	repeat_interval BIGINT NOT NULL,
	times_triggered BIGINT NOT NULL,
	PRIMARY KEY (sched_name, trigger_name, trigger_group),
	FOREIGN KEY (sched_name, trigger_name, trigger_group) REFERENCES qrtz_triggers (sched_name, trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_cron_triggers (
	sched_name VARCHAR(120) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	cron_expression VARCHAR(120) NOT NULL,
	time_zone_id VARCHAR(80),
	PRIMARY KEY (sched_name, trigger_name, trigger_group),
	FOREIGN KEY (sched_name, trigger_name, trigger_group) REFERENCES qrtz_triggers (sched_name, trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_simprop_triggers (
	sched_name VARCHAR(120) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	str_prop_1 VARCHAR(512) NULL,
	str_prop_2 VARCHAR(512) NULL,
	str_prop_3 VARCHAR(512) NULL,
	int_prop_1 INT NULL,
	int_prop_2 INT NULL,
	long_prop_1 BIGINT NULL,
	long_prop_2 BIGINT NULL,
	dec_prop_1 NUMERIC(13, 4) NULL,
	dec_prop_2 NUMERIC(13, 4) NULL,
	bool_prop_1 BOOL NULL,
	bool_prop_2 BOOL NULL,
	PRIMARY KEY (sched_name, trigger_name, trigger_group),
	FOREIGN KEY (sched_name, trigger_name, trigger_group) REFERENCES qrtz_triggers (sched_name, trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_blob_triggers (
	sched_name VARCHAR(120) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	blob_data BYTEA NULL,
	PRIMARY KEY (sched_name, trigger_name, trigger_group),
	FOREIGN KEY (sched_name, trigger_name, trigger_group) REFERENCES qrtz_triggers (sched_name, trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_calendars (
	sched_name VARCHAR(120) NOT NULL,
	calendar_name VARCHAR(200) NOT NULL,
	calendar BYTEA NOT NULL,
	PRIMARY KEY (sched_name, calendar_name)
);
CREATE TABLE IF NOT EXISTS qrtz_paused_trigger_grps (
	sched_name VARCHAR(120) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	PRIMARY KEY (sched_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_fired_triggers (
	sched_name VARCHAR(120) NOT NULL,
	entry_id VARCHAR(95) NOT NULL,
	trigger_name VARCHAR(200) NOT NULL,
	trigger_group VARCHAR(200) NOT NULL,
	instance_name VARCHAR(200) NOT NULL,
	fired_time BIGINT NOT NULL,
	sched_time BIGINT NOT NULL,
	priority INTEGER NOT NULL,
	state VARCHAR(16) NOT NULL,
	job_name VARCHAR(200) NULL,
	job_group VARCHAR(200) NULL,
	is_nonconcurrent BOOL NULL,
	requests_recovery BOOL NULL,
	PRIMARY KEY (sched_name, entry_id)
);
CREATE TABLE IF NOT EXISTS qrtz_scheduler_state (
	sched_name VARCHAR(120) NOT NULL,
	instance_name VARCHAR(200) NOT NULL,
	last_checkin_time BIGINT NOT NULL,
	checkin_interval BIGINT NOT NULL,
	PRIMARY KEY (sched_name, instance_name)
);
CREATE TABLE IF NOT EXISTS qrtz_locks (
	sched_name VARCHAR(120) NOT NULL,
	lock_name VARCHAR(40) NOT NULL,
	PRIMARY KEY (sched_name, lock_name)
);

-- Word part: the query store's report list and dictionaries (word/query, review), review change
-- log, Word-to-database locks, data store properties
CREATE TABLE IF NOT EXISTS xdb_report_info (
	report_id BIGINT NOT NULL PRIMARY KEY,
	stock_code VARCHAR(64),
	report_type VARCHAR(20),
	report_end_date DATE,
	report_title VARCHAR(500),
	commit_time TIMESTAMP,
	import_date TIMESTAMP,
	db_change_time TIMESTAMP,
	review_accept_time TIMESTAMP,
	prod_issue_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS stk_company_dict (
	company_id VARCHAR(100) NOT NULL PRIMARY KEY,
	company_name VARCHAR(200),
	company_pinyin VARCHAR(200),
	company_type VARCHAR(100),
	user_name VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS stk_company_block_map (
	block_id VARCHAR(100) NOT NULL,
	company_id VARCHAR(100) NOT NULL,
	PRIMARY KEY (block_id, company_id)
);
CREATE TABLE IF NOT EXISTS rev_change_log (
	rev_id BIGSERIAL PRIMARY KEY,
	report_id BIGINT,
	db_type CHAR(1),
	table_name VARCHAR(100),
	id_ BIGINT,
	pk_values VARCHAR(1000),
	column_name VARCHAR(100),
	old_value VARCHAR(4000),
	new_value VARCHAR(4000),
	change_time TIMESTAMP,
	change_user VARCHAR(100),
	last_accept CHAR(1)
);
-- the rows moved out of the log, with its columns
CREATE TABLE IF NOT EXISTS rev_change_his (LIKE rev_change_log);
CREATE TABLE IF NOT EXISTS cr_report_locked (
	report_id VARCHAR(64) NOT NULL,
	locked_control VARCHAR(200) NOT NULL,
	PRIMARY KEY (report_id, locked_control)
);
CREATE TABLE IF NOT EXISTS xdb_properties (
	property_name VARCHAR(200) NOT NULL PRIMARY KEY,
	property_value VARCHAR(4000)
);

-- Html part: report tasks, read by the DB task rules (TaskRuleValidator) and the report service
CREATE TABLE IF NOT EXISTS cr_task (
	task_id VARCHAR(64) NOT NULL PRIMARY KEY,
	tpl_id VARCHAR(64),
	template_id VARCHAR(64),
	start_date DATE,
	report_begin_date DATE,
	report_mark_date DATE
);

-- Columns of the index data tables (query/impl/BaseQueryImpl with schema_name = setting xdb.schema.prod,
-- service/review/impl/ReviewService)
CREATE OR REPLACE VIEW vw_all_tab_columns AS
	SELECT table_schema AS schema_name, table_name, column_name, data_type,
		col_description((quote_ident(table_schema) || '.' || quote_ident(table_name))::regclass, ordinal_position) AS column_comment
	FROM information_schema.columns;

-- Revisions of page controls (word/service/report/impl/revision/RevisionWriter); the report service
-- starts the revision writer when this table exists
CREATE TABLE IF NOT EXISTS cr_report_revision (
	rev_id BIGINT,
	report_id VARCHAR(64),
	page_id VARCHAR(64),
	old_value VARCHAR(4000),
	new_value VARCHAR(4000),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	rev_time TIMESTAMP,
	is_deleted INTEGER,
	control_id INTEGER,
	control_tag VARCHAR(40),
	pc_id INTEGER
);

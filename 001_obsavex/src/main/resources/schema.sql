-- Tables that the hand-written SQL uses and no @Entity maps (PostgreSQL). Run at start; a statement
-- that fails is skipped.
CREATE TABLE IF NOT EXISTS sys_config_info (
	cfg_key VARCHAR(200) NOT NULL PRIMARY KEY,
	cfg_value VARCHAR(4000)
);

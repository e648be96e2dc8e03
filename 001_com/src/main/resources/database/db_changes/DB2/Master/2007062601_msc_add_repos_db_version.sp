-- Creates the version table of the CMX system schema and ties recorded changes to a version.
-- Run with "db2 -td@ -f"; the procedure is called with two output parameters.
CREATE PROCEDURE msc_add_repos_db_version_2007062601 (OUT out_status INTEGER, OUT out_message VARCHAR(1000))
LANGUAGE SQL
BEGIN
    EXECUTE IMMEDIATE 'CREATE TABLE C_REPOS_DB_VERSION (INTERNAL_VERSION_NO VARCHAR(50) NOT NULL PRIMARY KEY, RELEASE_NAME VARCHAR(100), START_DATE TIMESTAMP, END_DATE TIMESTAMP, INSTALL_STATUS_STR VARCHAR(20), LAST_UPDATE_DATE TIMESTAMP)';
    EXECUTE IMMEDIATE 'ALTER TABLE C_REPOS_DB_CHANGE ADD COLUMN INTERNAL_VERSION_NO VARCHAR(50)';
    SET out_status = 0;
    SET out_message = 'C_REPOS_DB_VERSION created';
END@

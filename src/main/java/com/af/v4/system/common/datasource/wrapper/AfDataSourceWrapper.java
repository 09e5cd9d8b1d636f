/*
 * Holds a JDBC data source together with the database kind it is tagged as, both fixed at
 * construction; the tag is taken as given and never checked against the connection.
 */
package com.af.v4.system.common.datasource.wrapper;

import com.af.v4.system.common.datasource.enums.DbType;

import javax.sql.DataSource;

/**
 * 数据源包装，记录数据源及其数据库类型
 */
public class AfDataSourceWrapper {

    private final DataSource dataSource;

    private final DbType dbType;

    public AfDataSourceWrapper(DataSource dataSource, DbType dbType) {
        this.dataSource = dataSource;
        this.dbType = dbType;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DbType getDbType() {
        return dbType;
    }
}

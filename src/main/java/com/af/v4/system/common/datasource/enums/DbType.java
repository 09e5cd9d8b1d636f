/*
 * Fixed set of database kinds that a wrapped data source can be tagged with.
 */
package com.af.v4.system.common.datasource.enums;

/**
 * 数据库类型
 */
public enum DbType {
    MYSQL, ORACLE, SQLSERVER, POSTGRESQL
}

/*
 * Command-line demo that routes one JdbcTemplate through a DynamicDataSource over two named H2
 * in-memory databases. For each name given as an argument, it runs a query inside withDataSource
 * and prints the name, the kind reported by getDbType and the query result.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例：在 master、slave 两个 H2 内存库间切换，参数为数据源名称
 */
public class DynamicDataSourceExample {

    public static void main(String[] args) {
        // The DbType tags are labels only; both targets are H2 whatever kind they are tagged as.
        AfDataSourceWrapper master = new AfDataSourceWrapper(new DriverManagerDataSource("jdbc:h2:mem:master;DB_CLOSE_DELAY=-1"), DbType.MYSQL);
        AfDataSourceWrapper slave = new AfDataSourceWrapper(new DriverManagerDataSource("jdbc:h2:mem:slave;DB_CLOSE_DELAY=-1"), DbType.POSTGRESQL);
        DynamicDataSource dataSource = new DynamicDataSource(master.getDataSource(), Map.of("master", master, "slave", slave));
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        for (String name : args) {
            DynamicDataSource.withDataSource(name, () -> {
                Object db = jdbc.queryForObject("select database()", String.class);
                System.out.println(name + " " + DynamicDataSource.getDbType() + " " + db);
                return db;
            });
        }
    }
}

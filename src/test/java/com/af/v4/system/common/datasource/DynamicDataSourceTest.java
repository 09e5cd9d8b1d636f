/*
 * Pins DynamicDataSource behaviour against two H2 in-memory databases: routing by selected name,
 * stacked switches undone by pollDataSource, withDataSource restoring the prior name even when its
 * callback throws, and getDbType on an unknown name.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.Assert.*;

public class DynamicDataSourceTest {

    private static final AfDataSourceWrapper MASTER = wrap("master", DbType.MYSQL);

    private static final DynamicDataSource DS = new DynamicDataSource(MASTER.getDataSource(), Map.of("master", MASTER, "slave", wrap("slave", DbType.ORACLE)));

    private static AfDataSourceWrapper wrap(String name, DbType type) {
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes,
        // since DriverManagerDataSource opens a fresh connection on every call.
        return new AfDataSourceWrapper(new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"), type);
    }

    private static String db() {
        try (Connection c = DS.getConnection()) {
            // H2 reports the in-memory database name upper-cased as its catalog.
            return c.getCatalog();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void clear() {
        // Selections are made through static calls shared by every test, so they are cleared after
        // each one.
        DynamicDataSource.clearDataSource();
    }

    @Test
    public void routesToCurrentDataSource() {
        assertEquals("MASTER", db());
        DynamicDataSource.setDataSource("slave");
        assertEquals("SLAVE", db());
    }

    @Test
    public void switchesAndReturns() {
        DynamicDataSource.setDataSource("slave");
        // An empty name is expected to read as master while still being stacked, as the next poll
        // shows.
        DynamicDataSource.setDataSource("");
        assertEquals("master", DynamicDataSource.getDataSource());
        DynamicDataSource.pollDataSource();
        assertEquals("slave", DynamicDataSource.getDataSource());
        DynamicDataSource.pollDataSource();
        assertEquals("master", DynamicDataSource.getDataSource());
    }

    @Test
    public void withDataSourceRunsThereAndReturns() {
        assertEquals("SLAVE", DynamicDataSource.withDataSource("slave", j -> db()));
        DynamicDataSource.setDataSource("slave");
        // The callback throws while master is selected; the selection must fall back to slave
        // afterwards.
        assertThrows(IllegalStateException.class, () -> DynamicDataSource.withDataSource("master", () -> {
            throw new IllegalStateException();
        }));
        assertEquals("slave", DynamicDataSource.getDataSource());
    }

    @Test
    public void describesCurrentDataSource() {
        assertEquals(DbType.MYSQL, DynamicDataSource.getDbType());
        // An unregistered name is expected to make getDbType throw a ServiceException with code
        // 500.
        DynamicDataSource.setDataSource("nope");
        ServiceException e = assertThrows(ServiceException.class, DynamicDataSource::getDbType);
        assertEquals(500, (int) e.getCode());
    }
}

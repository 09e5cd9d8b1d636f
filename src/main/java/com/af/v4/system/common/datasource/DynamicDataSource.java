/*
 * Routes each thread's JDBC connections to one of several named data sources through a
 * thread-local stack of names, whose top is the key Spring's routing base class uses to pick a
 * pool. The constructor registers the pools. setDataSource pushes a name and pollDataSource pops
 * it, and withDataSource wraps a callback between the two so nested switches restore the outer
 * source. The static name-to-wrapper map is replaced by each construction, and getWrapper and
 * getDbType read from it.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * 默认 master 数据源名称
     */
    public static final String DEFAULT_DATASOURCE_NAME = "master";

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDataSource.class);

    /**
     * 数据源动态栈
     */
    private static final ThreadLocal<Deque<String>> LOOKUP_KEY_HOLDER = new NamedThreadLocal<Deque<String>>("dynamic-datasource") {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<>();
        }
    };

    /**
     * 数据源信息
     */
    private static Map<String, AfDataSourceWrapper> dataSourceInfo = new HashMap<>(3);

    /**
     * Stores the wrappers for the static lookups, and gives Spring only each wrapper's raw
     * DataSource under the same name.
     */
    public DynamicDataSource(DataSource defaultDataSource, Map<String, AfDataSourceWrapper> targetDataSources) {
        dataSourceInfo = targetDataSources;
        Map<Object, Object> targetDataSourcesMap = new HashMap<>(targetDataSources.size());
        targetDataSources.forEach((key, value) -> targetDataSourcesMap.put(key, value.getDataSource()));
        super.setDefaultTargetDataSource(defaultDataSource);
        super.setTargetDataSources(targetDataSourcesMap);
        // 必须执行此操作，才会重新初始化数据源
        super.afterPropertiesSet();
    }

    /**
     * 获取当前正在使用的数据源名
     */
    public static String getDataSource() {
        // An empty stack, as on a thread that never pushed, yields "master".
        return Optional.ofNullable(LOOKUP_KEY_HOLDER.get().peek()).orElse(DEFAULT_DATASOURCE_NAME);
    }

    /**
     * 设置数据源
     */
    public static void setDataSource(String dsKey) {
        // A null or empty key still pushes "master", so every push keeps exactly one matching
        // poll.
        String dataSourceStr = StringUtils.isEmpty(dsKey) ? DEFAULT_DATASOURCE_NAME : dsKey;
        LOOKUP_KEY_HOLDER.get().push(dataSourceStr);
    }

    /**
     * 在指定数据源下执行 supplier
     *
     * @param dataSourceName 数据源名称
     */
    public static Object withDataSource(String dataSourceName, Supplier<Object> supplier) {
        setDataSource(dataSourceName);
        try {
            return supplier.get();
        } finally {
            // Runs even when the supplier throws. For example, after pushing "a" then a nested
            // "b", the inner return leaves "a" on top again.
            pollDataSource();
        }
    }

    public static void withDataSource(String dataSourceName, Runnable runnable) {
        withDataSource(dataSourceName, () -> {
            runnable.run();
            return null;
        });
    }

    public static Object withDataSource(String dataSourceName, Function<JSONObject, Object> function) {
        // The function is always applied to null.
        return withDataSource(dataSourceName, () -> function.apply(null));
    }

    /**
     * 出栈, 切换到上一个数据源
     */
    public static void pollDataSource() {
        Deque<String> deque = LOOKUP_KEY_HOLDER.get();
        // Polling an empty deque returns null instead of throwing.
        deque.poll();
        if (deque.isEmpty()) {
            // Removing the thread-local keeps reused threads from holding an empty deque; the next
            // get builds a fresh one.
            clearDataSource();
        }
    }

    /**
     * 清空数据源
     */
    public static void clearDataSource() {
        LOOKUP_KEY_HOLDER.remove();
    }

    /**
     * 获取数据源Map
     */
    public static Map<String, AfDataSourceWrapper> getDataSourceMap() {
        return dataSourceInfo;
    }

    public static AfDataSourceWrapper getWrapper() {
        String ds = getDataSource();
        AfDataSourceWrapper afDataSource = getDataSourceMap().get(ds);
        // An unknown name is logged and raised as a 500 ServiceException instead of returning
        // null.
        if (afDataSource == null) {
            LOGGER.error("不存在的数据源名称：{}", ds);
            throw new ServiceException("业务异常", 500);
        }
        return getDataSourceMap().get(getDataSource());
    }

    public static DbType getDbType() {
        return getWrapper().getDbType();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Spring calls this for each connection request, so the current stack top picks the pool.
        return getDataSource();
    }
}

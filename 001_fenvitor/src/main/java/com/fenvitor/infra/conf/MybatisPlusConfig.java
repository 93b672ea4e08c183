package com.fenvitor.infra.conf;

import com.baomidou.dynamic.datasource.creator.DataSourceProperty;
import com.baomidou.dynamic.datasource.event.DataSourceInitEvent;
import com.baomidou.dynamic.datasource.event.EncDataSourceInitEvent;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;

/**
 * MyBatis-Plus wiring: the batch insert method of DefaultBaseMapper, the per-task upload_file
 * tables and IPage queries.
 */
@org.springframework.context.annotation.Configuration
@MapperScan("com.fenvitor.web.repository.mapper")
public class MybatisPlusConfig {

    /**
     * A logical table (LogicTableNameEnum) becomes "name_suffix" with the suffix this thread set in
     * RequestDataHelper, e.g. upload_file with task "t1" becomes `upload_file_t1`. The name is
     * quoted because task ids may hold '-'. Without a suffix the name is left as it is.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        DynamicTableNameInnerInterceptor dynamicTableName = new DynamicTableNameInnerInterceptor((sql, tableName) -> {
            if (!LogicTableNameEnum.split(tableName)) {
                return tableName;
            }
            Object suffix = RequestDataHelper.getRequestData(tableName);
            return suffix == null ? tableName : "`" + tableName + "_" + suffix + "`";
        });
        interceptor.addInnerInterceptor(dynamicTableName);
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.SQLITE));
        return interceptor;
    }

    /**
     * Adds insertBatchSomeColumn (one INSERT with many rows) to every mapper.
     */
    @Bean
    public ISqlInjector sqlInjector() {
        return new DefaultSqlInjector() {
            @Override
            public List<AbstractMethod> getMethodList(Configuration configuration, Class<?> mapperClass, TableInfo tableInfo) {
                List<AbstractMethod> methodList = super.getMethodList(configuration, mapperClass, tableInfo);
                methodList.add(new InsertBatchSomeColumn());
                return methodList;
            }
        };
    }

    /**
     * SQLite does not create the folders of a database file, so they are made before each
     * datasource opens its file.
     */
    @Bean
    public DataSourceInitEvent dataSourceInitEvent() {
        return new EncDataSourceInitEvent() {
            @Override
            public void beforeCreate(DataSourceProperty dataSourceProperty) {
                super.beforeCreate(dataSourceProperty);
                String url = dataSourceProperty.getUrl();
                if (url != null && url.startsWith("jdbc:sqlite:")) {
                    String file = url.substring("jdbc:sqlite:".length()).split("\\?", 2)[0];
                    Path parent = Paths.get(file).toAbsolutePath().getParent();
                    if (parent != null) {
                        parent.toFile().mkdirs();
                    }
                }
            }
        };
    }
}

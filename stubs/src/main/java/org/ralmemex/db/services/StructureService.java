package org.ralmemex.db.services;

import java.io.IOException;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Stand-in for the maker's framework: at start runs every part's schema script,
 * classpath*:META-INF/structure/*.sql, each written to run again on an existing database.
 */
public class StructureService implements InitializingBean {

    static final String SCRIPTS = "classpath*:META-INF/structure/*.sql";

    private final DataSource dataSource;

    public StructureService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        new ResourceDatabasePopulator(new PathMatchingResourcePatternResolver().getResources(SCRIPTS)).execute(dataSource);
    }
}

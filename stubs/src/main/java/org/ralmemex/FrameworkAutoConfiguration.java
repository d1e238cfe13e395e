/*
 * ConfigService is built on the TransactionService bean, which wraps JdbcTemplate and the
 * transaction manager; the rest take one Boot bean each.
 */
package org.ralmemex;

import javax.sql.DataSource;

import org.ralmemex.db.services.ConfigService;
import org.ralmemex.db.services.StructureService;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.utils.redis.RedisTemplateUtils;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stand-in for the maker's framework: its database and Redis beans, on Spring Boot's DataSource and
 * Redis connection.
 */
@AutoConfiguration
public class FrameworkAutoConfiguration {

    @Bean
    public TransactionService transactionService(JdbcTemplate jdbcTemplate, PlatformTransactionManager transactionManager) {
        return new TransactionService(jdbcTemplate, transactionManager);
    }

    @Bean
    public ConfigService configService(TransactionService transactionService) {
        return new ConfigService(transactionService);
    }

    @Bean
    public StructureService structureService(DataSource dataSource) {
        return new StructureService(dataSource);
    }

    @Bean
    public RedisTemplateUtils redisTemplateUtils(RedisConnectionFactory redisConnectionFactory) {
        return new RedisTemplateUtils(redisConnectionFactory);
    }
}

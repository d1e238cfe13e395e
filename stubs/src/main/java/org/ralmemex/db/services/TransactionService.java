package org.ralmemex.db.services;

import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stand-in for the maker's framework: runs each call in one Spring transaction; a nested call joins
 * the running one.
 */
public class TransactionService {

    private final TransactionTemplate transactionTemplate;
    private final TransactionContext context;

    public TransactionService(JdbcTemplate jdbcTemplate, PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.context = new TransactionContext(jdbcTemplate);
    }

    public <T> T execute(Function<TransactionContext, T> function) {
        return transactionTemplate.execute(status -> function.apply(context));
    }

    public void executeWithoutResult(Consumer<TransactionContext> consumer) {
        transactionTemplate.executeWithoutResult(status -> consumer.accept(context));
    }
}

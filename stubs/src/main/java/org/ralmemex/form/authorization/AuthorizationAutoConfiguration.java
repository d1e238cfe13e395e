package org.ralmemex.form.authorization;

import org.ralmemex.db.services.TransactionService;
import org.ralmemex.form.CommonWebProperties;
import org.ralmemex.form.authorization.service.LogService;
import org.ralmemex.form.authorization.service.SessionRepository;
import org.ralmemex.form.authorization.service.UserService;
import org.ralmemex.form.environment.service.ProtectionService;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Stand-in for the maker's form sign-in module: its beans.
 */
@AutoConfiguration
@EnableConfigurationProperties(CommonWebProperties.class)
public class AuthorizationAutoConfiguration {

    @Bean
    public UserService userService(TransactionService transactionService, CommonWebProperties commonWebProperties) {
        return new UserService(transactionService, commonWebProperties.getSsoRoleCodes());
    }

    @Bean
    public SessionRepository sessionRepository() {
        return new SessionRepository();
    }

    @Bean
    public LogService logService(TransactionService transactionService) {
        return new LogService(transactionService);
    }

    @Bean
    public ProtectionService protectionService() {
        return new ProtectionService();
    }
}

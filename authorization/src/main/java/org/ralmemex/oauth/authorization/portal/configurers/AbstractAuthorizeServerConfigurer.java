package org.ralmemex.oauth.authorization.portal.configurers;

import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 抽象 AuthorizeServer 配置器.
 */
abstract class AbstractAuthorizeServerConfigurer {
    /**
     * Child configurers receive this processor through postProcess, so every object built anywhere
     * in the configurer tree passes through the same one.
     */
    private final ObjectPostProcessor<Object> objectPostProcessor;


    /**
     * Constructs an {@code AbstractAuthorizeServerConfigurer} using the provided
     * parameters.
     *
     * @param objectPostProcessor an {@code ObjectPostProcessor} used to post process
     * the objects created by this configurer
     */
    AbstractAuthorizeServerConfigurer(ObjectPostProcessor<Object> objectPostProcessor) {
        this.objectPostProcessor = objectPostProcessor;
    }

    /**
     * Performs initialization of the
     * {@link org.springframework.security.config.annotation.SecurityBuilder}. This
     * allows configurers to share some state across their configuration.
     *
     * @param httpSecurity the {@link HttpSecurity} being configured
     */
    abstract void init(HttpSecurity httpSecurity) throws Exception;

    /**
     * Configures the {@link org.springframework.security.config.annotation.SecurityBuilder}.
     *
     * @param httpSecurity the {@link HttpSecurity} being configured
     */
    abstract void configure(HttpSecurity httpSecurity) throws Exception;

    /**
     * Parents OR these matchers together right after calling init, so an implementation must have
     * built its matcher by the time init returns.
     */
    abstract RequestMatcher getRequestMatcher();

    /**
     * A Shortcut for {@code objectPostProcessor.postProcess(object)}.
     *
     * @param object the Object to post process
     * @return the possibly modified Object
     */
    @SuppressWarnings("unchecked")
    protected final <T> T postProcess(T object) {
        // Unchecked cast: this relies on the processor returning an object of the same type it was
        // given.
        return (T) objectPostProcessor.postProcess(object);
    }

    /**
     * Returns the {@link ObjectPostProcessor} used to configure this configurer.
     *
     * @return the {@link ObjectPostProcessor} used to configure this configurer
     */
    protected final ObjectPostProcessor<Object> getObjectPostProcessor() {
        return this.objectPostProcessor;
    }

}

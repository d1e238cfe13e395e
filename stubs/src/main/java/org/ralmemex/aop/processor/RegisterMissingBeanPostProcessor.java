/*
 * Definitions added before registry post-processing register in insertion order under the
 * decapitalized simple name, unless that type already has a bean.
 */
package org.ralmemex.aop.processor;

import java.beans.Introspector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Stand-in for the maker's framework: registers each added bean only where the context defines
 * none of its type.
 */
public class RegisterMissingBeanPostProcessor implements BeanDefinitionRegistryPostProcessor {

    private final Map<Class<?>, RootBeanDefinition> beanDefinitions = new LinkedHashMap<>();

    public <T> void addBeanDefinition(Class<T> type, Supplier<T> supplier) {
        beanDefinitions.put(type, new RootBeanDefinition(type, supplier));
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        ListableBeanFactory beanFactory = (ListableBeanFactory) registry;
        beanDefinitions.forEach((type, beanDefinition) -> {
            if (beanFactory.getBeanNamesForType(type, true, false).length == 0) {
                registry.registerBeanDefinition(Introspector.decapitalize(type.getSimpleName()), beanDefinition);
            }
        });
    }
}

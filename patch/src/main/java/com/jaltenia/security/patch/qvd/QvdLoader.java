/*
 * Adds runtime property overrides to the Spring environment passed to the constructor. Each
 * setDynamicProperties call wraps one name/value pair in its own property source and puts it at
 * the front of the source list, so it is consulted before the sources already present.
 */
package com.jaltenia.security.patch.qvd;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

@Configuration
public class QvdLoader {

    private static final Logger logger = LoggerFactory.getLogger(QvdLoader.class);

    private final ConfigurableEnvironment environment;

    public QvdLoader(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * 动态添加配置，优先级最高
     * Each property name has a source of its own, so setting another name keeps this one.
     */
    public void setDynamicProperties(String propertyName, String propertyValue) {
        MutablePropertySources propertySources = environment.getPropertySources();
        Properties properties = new Properties();
        properties.setProperty(propertyName, propertyValue);
        // Calling again with the same name gives the same source name, and addFirst replaces the
        // older source, so the newer value wins.
        PropertiesPropertySource propertySource = new PropertiesPropertySource("dynamic." + propertyName, properties);
        propertySources.addFirst(propertySource);

    }
}

/*
 * Builds a standalone Flowable process engine on the JDBC settings given at construction and wraps
 * it in a FlowableEngine. FactoryBean's default isSingleton is true, so Spring calls getObject
 * once and keeps the engine.
 */
package com.ixdeto.kit.flowable;

import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.springframework.beans.factory.FactoryBean;

/**
 * Builds a standalone Flowable process engine on a JDBC database, creating or updating its schema.
 */
public class FlowableEngineFactoryBean implements FactoryBean<FlowableEngine> {

    private final String url;

    private final String driver;

    private final String username;

    private final String password;

    public FlowableEngineFactoryBean(String url, String driver, String username, String password) {
        this.url = url;
        this.driver = driver;
        this.username = username;
        this.password = password;
    }

    @Override
    public FlowableEngine getObject() {
        ProcessEngine processEngine = ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration()
            .setJdbcUrl(url)
            .setJdbcDriver(driver)
            .setJdbcUsername(username)
            .setJdbcPassword(password)
            .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
            .buildProcessEngine();
        return new FlowableEngine(processEngine);
    }

    @Override
    public Class<?> getObjectType() {
        return FlowableEngine.class;
    }
}

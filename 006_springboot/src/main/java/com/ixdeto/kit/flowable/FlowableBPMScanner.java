/*
 * Deploys, when the bean is initialized, all resources matching the location pattern into the
 * Flowable engine as one deployment. The engine and an optional location are set first through the
 * setters; afterPropertiesSet then resolves the pattern and, only if something matched, adds each
 * resource under its file name and deploys.
 */
package com.ixdeto.kit.flowable;

import java.io.IOException;
import java.io.InputStream;

import org.flowable.engine.repository.DeploymentBuilder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Deploys every BPMN resource found at its location into the Flowable engine.
 */
public class FlowableBPMScanner implements InitializingBean {

    /**
     * Matches any file ending in .bpmn20.xml in any directory under the classpath.
     */
    public static final String DEFAULT_LOCATION = "classpath:**/*.bpmn20.xml";

    private FlowableEngine flowableEngine;

    private String location = DEFAULT_LOCATION;

    public void setFlowableEngine(FlowableEngine flowableEngine) {
        this.flowableEngine = flowableEngine;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        Resource[] resources = new PathMatchingResourcePatternResolver().getResources(location);
        // Returning before the engine is used means no empty deployment is made and the engine is
        // not needed when nothing matches.
        if (resources.length == 0) {
            return;
        }
        // One builder collects every file, so all processes found share a single deployment.
        DeploymentBuilder deploymentBuilder = flowableEngine.getProcessEngine().getRepositoryService().createDeployment();
        for (Resource resource : resources) {
            try (InputStream inputStream = resource.getInputStream()) {
                // The file name becomes the resource name inside the deployment; each stream is
                // closed once added.
                deploymentBuilder.addInputStream(resource.getFilename(), inputStream);
            }
        }
        deploymentBuilder.deploy();
    }
}

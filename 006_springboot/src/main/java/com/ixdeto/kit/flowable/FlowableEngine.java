package com.ixdeto.kit.flowable;

import org.flowable.engine.ProcessEngine;

/**
 * Holds the built Flowable process engine and hands it to its callers.
 */
public class FlowableEngine {

    private final ProcessEngine processEngine;

    public FlowableEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public ProcessEngine getProcessEngine() {
        return processEngine;
    }
}

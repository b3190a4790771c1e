/*
 * Boots the auto-configuration and checks that the scanned BPMN was deployed once and that
 * starting its oneTask process leaves a user task named Review.
 */
package com.ixdeto.kit.flowable.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdeto.kit.flowable.FlowableEngine;

import org.flowable.engine.ProcessEngine;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class FlowableAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    private FlowableEngine flowableEngine;

    @Test
    void deploysScannedBpmnAndRunsItsUserTask() {
        ProcessEngine engine = flowableEngine.getProcessEngine();
        // Exactly one definition: the scanner found one BPMN file and deployed it once.
        assertEquals(1, engine.getRepositoryService().createProcessDefinitionQuery().count());
        ProcessInstance instance = engine.getRuntimeService().startProcessInstanceByKey("oneTask");
        // singleResult fails if the instance has more than one task.
        Task task = engine.getTaskService().createTaskQuery().processInstanceId(instance.getId()).singleResult();
        assertEquals("Review", task.getName());
    }
}

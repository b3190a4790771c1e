package com.ixdeto.kit.fallback.enums;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;

/**
 * Threshold type of a flow rule, mapped to Sentinel's flow grades.
 */
public enum FlowGradeEnum {

    /**
    * 按 QPS 限流
    */
    QPS(RuleConstant.FLOW_GRADE_QPS),
    /**
    * 按并发线程数限流
    */
    THREAD(RuleConstant.FLOW_GRADE_THREAD);

    private final int grade;

    FlowGradeEnum(int grade) {
        this.grade = grade;
    }

    public int getGrade() {
        return grade;
    }

}

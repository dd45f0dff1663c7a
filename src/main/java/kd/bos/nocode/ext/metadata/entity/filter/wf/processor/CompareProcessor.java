package kd.bos.nocode.ext.metadata.entity.filter.wf.processor;

import kd.bos.nocode.constant.WfConsts;

/**
 * The special comparisons as formula text whose left side may be a workflow variable, which is
 * quoted (it is replaced by its value before evaluation).
 */
public class CompareProcessor extends kd.bos.nocode.ext.metadata.entity.filter.formula.processor.CompareProcessor {
    @Override
    protected String format(String op, String fieldName, String value) {
        return super.format(op, WfConsts.varProcPattern.matcher(fieldName).matches() ? "'" + fieldName + "'" : fieldName, value);
    }
}

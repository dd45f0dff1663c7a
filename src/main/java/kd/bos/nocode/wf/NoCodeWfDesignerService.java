package kd.bos.nocode.wf;

/**
 * The workflow designer's palette of no-code processes.
 */
public interface NoCodeWfDesignerService {
    /** The domain model of the designer as JSON: node types by category, property groups. */
    String getWfDomainModel();
}

package kd.bos.nocode.mservice;

import java.util.Map;

/**
 * Soft delete of no-code forms: the form stays in the store, disabled and marked, and the forms
 * that reference it can tell.
 */
public interface NoCodeSoftDeleteService {
    /** Soft-deletes the form; null on success, else the reason. */
    String softDelete(String refFormId);

    /** The reference fields of the form (key -> referenced form) whose form is soft-deleted. */
    Map<String, String> getSoftDeletedInfo(String formId);

    boolean isSoftDeleted(String refFormId);
}

package kd.bos.nocode.mservice;

import java.util.List;

/**
 * The reference tables between no-code forms.
 */
public interface NoCodeRefBillTableService {
    /** Refreshes what the forms keep of the form they reference (their table metas). */
    void updateTableMetas(List<String> formIds, String refFormId);
}

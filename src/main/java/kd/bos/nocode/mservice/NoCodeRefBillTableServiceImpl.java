/*
 * Forwards table-metadata updates for the given form ids and referenced form id to TableMetaUtils.
 */
package kd.bos.nocode.mservice;

import java.util.List;

import kd.bos.nocode.util.TableMetaUtils;

public class NoCodeRefBillTableServiceImpl implements NoCodeRefBillTableService {

    @Override
    public void updateTableMetas(List<String> formIds, String refFormId) {
        TableMetaUtils.updateTableMetas(formIds, refFormId);
    }
}

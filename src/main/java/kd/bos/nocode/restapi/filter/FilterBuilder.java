/*
 * Contract for turning filter rows into an AND-joined filter string, with or without entity
 * metadata; PROCESS names the reflectively invoked processor method.
 */
package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;

public interface FilterBuilder {

    String PROCESS = "process";

    String buildFilter(List<FilterItem> filterRows, String entityNumber);

    String buildFilter(List<FilterItem> filterRows);

}

package kd.bos.nocode.restapi.service.query;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.orm.query.QFilter;

/**
 * Filter rows as REST filter text, read by FilterUtil.
 */
public class NoCodeFilterServiceImpl implements NoCodeFilterService {
    @Override
    public QFilter[] getQFilters(String entityNumber, List<Map<String, Object>> filterRows) {
        return FilterUtil.getQFilters(entityNumber, ListFilterConfigUtils.buildFilter(filterRows, entityNumber));
    }
}

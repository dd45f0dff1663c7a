/*
 * Serves the administrative organization tree to the REST layer: handle accepts only tree-query
 * parameters, and execute reads the withScope flag, fetches the tree through
 * NoCodeOrgServiceHelper and turns it recursively into nested maps. Each map holds id, number,
 * name, isleaf, parentid, parentname and the converted children under the key constants below.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.entity.AdminOrgTreeNode;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodeOrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  用于加载组织机构树
 *
 */
public class SysAdminOrgServiceImpl {
    private static final Log log = LogFactory.getLog(SysAdminOrgServiceImpl.class);

    /**
     * Keys of each row map; clients read the tree through these names.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ISLEAF = "isleaf";
    private static final String PARENTID = "parentid";
    private static final String PARENTNAME = "parentname";
    private static final String CHILDREN = "children";

    /**
     * Any parameter other than a tree-query parameter is rejected with the shared
     * unsupported-request message.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug(ResManager.loadKDString("企业信息处理请求参数：%s", "SysAdminOrgServiceImpl_0", "BOS_NOCODE", new Object[]{param}));
        if (param instanceof RestApiTreeQueryParam) {
            AdminOrgServiceQueryImpl adminOrgServiceQuery = new AdminOrgServiceQueryImpl();
            return (RestApiServiceData<R>) adminOrgServiceQuery.execute((RestApiTreeQueryParam) param);
        }
        throw new RestApiException(CommonConstants.getUnSupportedRequest());
    }

    private static class AdminOrgServiceQueryImpl implements TreeQueryRestApiService {
        @Override
        public RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param) {
            long startTime = System.currentTimeMillis();
            // Only the exact lower-case string true enables the scope variant; a missing parameter
            // defaults to false, and values such as TRUE or 1 also count as false.
            String scope = param.getRequest().getHttpQueryString().getOrDefault("withScope", "false");
            // 获取机构树节点信息
            List<AdminOrgTreeNode> orgTree = NoCodeOrgServiceHelper.getOrgTreeFromCosmic("true".equals(scope));

            List<Map<String, Object>> rows = toRows(orgTree);

            RestApiResponse<RestApiTreeQueryResult> response = new RestApiResponse<>();
            RestApiTreeQueryResult result = new RestApiTreeQueryResult();
            result.setRows(rows);
            response.setData(result);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        // 将机构树递归转换成行数据
        private List<Map<String, Object>> toRows(List<AdminOrgTreeNode> nodes) {
            // A null or empty child list becomes an empty list, so a leaf node carries children:
            // [] rather than null.
            if (CollectionUtils.isEmpty(nodes)) {
                return Lists.newArrayList();
            }
            return nodes.stream().map(node -> {
                // Capacity hint of 16 for the seven keys written below.
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                map.put(ID, node.getId());
                map.put(NUMBER, node.getNumber());
                map.put(NAME, node.getName());
                map.put(ISLEAF, node.getLeaf());
                map.put(PARENTID, node.getParentId());
                map.put(PARENTNAME, node.getParentName());
                // Recurses into each node's children, so the call depth equals the depth of the
                // organization tree.
                map.put(CHILDREN, toRows(node.getChildren()));
                return map;
            }).collect(Collectors.toList());
        }
    }
}

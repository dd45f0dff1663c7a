/*
 * Checks the formId query parameter, the caller's view right and the form's existence, then reads
 * the form's design metadata and turns its no-code business-button controls into rows. The
 * field-permission hide set is gathered before the metadata read and used as a filter while
 * streaming the items. ListConfigQueryImpl.answer wraps the rows as one last page.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * GET .../common/biz_button?formId=: the business buttons of a form as its design has them, in their
 * order ({@link NoCodeBizButtonAp#createControl()}), for a user who may view the form; the buttons his
 * field permissions hide are left out. The buttons a record shows are asked for by
 * .../bos_formmeta/{formId}/bizbuttons/{pkId}.
 */
public class BizButtonQueryImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/biz_button/?$");

    @Override
    public boolean match(String router) {
        // find() with the anchored pattern accepts only "/biz_button", with or without a trailing
        // slash: "/biz_button/" matches, "/biz_button/x" does not.
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        // A blank or missing formId is refused by required before any existence or metadata
        // lookup.
        String formId = ListConfigQueryImpl.required(param.getRequest().getHttpQueryString().get("formId"), "formId");
        if (!NcEntityTypeUtil.isFormExist(formId)) {
            throw new RestApiException(ResManager.loadKDString("表单不存在", "BizButtonQueryImpl_0", "bos-nocode-service"));
        }
        // The view-right check on the app's form is made before the field permissions or the
        // metadata are read.
        NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, param.getAppNumber(), formId);
        // These are the keys of fields hidden from the current user; a button whose key is in this
        // set is dropped from the rows.
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        // Only NoCodeBizButtonAp items pass. Sorting by getIndex gives the design order, so
        // indexes 3, 1, 2 come out as 1, 2, 3. A button becomes its control map only after it
        // passes the filter.
        List<Map<String, Object>> rows = form.getItems().stream().filter(NoCodeBizButtonAp.class::isInstance)
                .map(NoCodeBizButtonAp.class::cast).filter(b -> !hides.contains(b.getKey()))
                .sorted(Comparator.comparingInt(NoCodeBizButtonAp::getIndex))
                .map(NoCodeBizButtonAp::createControl).collect(Collectors.toList());
        // The total equals the row count because every remaining button is returned in this single
        // page.
        return ListConfigQueryImpl.answer(rows, rows.size(), start);
    }
}

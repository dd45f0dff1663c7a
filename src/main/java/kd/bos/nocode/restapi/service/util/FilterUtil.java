package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.query.g.GLexer;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategyFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QFilter;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the QFilters of a request to a form from
 * <ul>
 * <li>its filter text in the REST filter language (FilterVisitor), e.g. {@code (billno EQ 'b1') AND (qty BT 5)};</li>
 * <li>its search text: the records one of whose text fields contains it;</li>
 * <li>the older style of condition, a query-string key that names a field of the form:
 * {@code ?billno=b1} reads as {@code billno EQ 'b1'}. Keys that name no field are left alone.</li>
 * </ul>
 * A filter that does not parse, or whose value does not fit its field, raises a RestApiException.
 */
public final class FilterUtil {

    private static final String SEARCH = "search";
    /** Request keys that are never read as field conditions. */
    private static final Set<String> REQUEST_KEYS = Set.of("filter", SEARCH, "page_no", "page_size", "order_by",
        "select", "alias", "schemaId");
    private static final Set<Integer> OPERATORS = Set.of(GLexer.EQ, GLexer.NQ, GLexer.BT, GLexer.LT, GLexer.BQ,
        GLexer.LQ, GLexer.IN, GLexer.NI, GLexer.CS, GLexer.BG, GLexer.NC);

    private FilterUtil() {
    }

    /**
     * The conditions of a request to the form {@code param.getFormId()}: its filter, the
     * {@code search} key of its query string and the query-string keys that name fields of the
     * form. The key of the pair is true when a condition reads a field of an entry.
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<?> param) {
        return getQFilters(param, null);
    }

    /**
     * As {@link #getQFilters(RestApiParam)}, but a query-string key is read as a condition only
     * when it is one of the fields the query selects.
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiQueryParam param, Set<String> selectFields) {
        return getQFilters((RestApiParam<?>) param, selectFields);
    }

    /**
     * The conditions of a filter text and a search text on a form; either may be blank.
     */
    public static QFilter[] getQFilters(String formId, String filter, String search) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<QFilter> filters = new ArrayList<>(2);
        addIfNotNull(filters, parse(type, filter));
        addIfNotNull(filters, search(type, search));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The condition of a filter text on an entity, as an array of at most one QFilter.
     *
     * @throws RestApiException when the filter does not parse or a value does not fit its field
     */
    public static QFilter[] getQFilters(String entityNumber, String filter) {
        return getQFilters(entityNumber, filter, (String) null);
    }

    private static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<?> param, Set<String> selectFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(param.getFormId());
        String filter = param.getRequest().getFilter();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        List<QFilter> filters = new ArrayList<>();
        addIfNotNull(filters, parse(type, filter));
        boolean hasEntryField = false;
        if (StringUtil.isNotEmptyBrackets(filter)) {
            for (String field : fieldNames(filter)) {
                hasEntryField |= isEntryField(type, field);
            }
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            String key = entry.getKey();
            IDataEntityProperty property = REQUEST_KEYS.contains(key) ? null : NcEntityTypeUtil.findProperty(type, key);
            if (property == null || (selectFields != null && !selectFields.contains(key))) {
                continue;
            }
            addIfNotNull(filters, convert(key + "=" + entry.getValue(), () ->
                PropParserStrategyFactory.getByProp(property).parse(property, key, "EQ", entry.getValue())));
            hasEntryField |= isEntryField(type, key);
        }
        addIfNotNull(filters, search(type, query.get(SEARCH)));
        return new Pair<>(hasEntryField, filters.toArray(new QFilter[0]));
    }

    /** The condition of a filter text, or null for a blank one or one on a field the form lacks. */
    private static QFilter parse(MainEntityType type, String filter) {
        if (!StringUtil.isNotEmptyBrackets(filter)) {
            return null;
        }
        MainEntityType previous = FilterVisitor.mainEntityType.get();
        FilterVisitor.mainEntityType.set(type);
        try {
            return convert(filter, () -> FilterVisitor.Parse(filter));
        } finally {
            if (previous == null) {
                FilterVisitor.mainEntityType.remove();
            } else {
                FilterVisitor.mainEntityType.set(previous);
            }
        }
    }

    /**
     * Runs a step that reads a filter; a value that does not fit its field keeps its message, any
     * other failure (a syntax error...) reads "not supported filter".
     */
    private static QFilter convert(String filter, Supplier<QFilter> step) {
        try {
            return step.get();
        } catch (RestApiException e) {
            throw e;
        } catch (KDException e) {
            throw new RestApiException(e.getMessage(), e);
        } catch (RuntimeException e) {
            String detail = e.getMessage() == null ? "" : " (" + e.getMessage() + ")";
            throw new RestApiException("not supported filter: " + filter + detail, e);
        }
    }

    /**
     * The records one of whose text fields (of the form itself, not of its entries) contains the
     * text; no record when the form has no text field. Null for a blank text.
     */
    private static QFilter search(MainEntityType type, String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        QFilter search = null;
        for (IDataEntityProperty property : type.getProperties()) {
            boolean isText = property instanceof TextProp || property instanceof MuliLangTextProp;
            if (isText && !PrivacyCenterUtils.isEncryptField(property)) {
                QFilter like = new QFilter(property.getName(), "like", text.trim(), LikeHint.CONTAINS);
                search = search == null ? like : search.or(like);
            }
        }
        return search != null ? search : new QFilter(type.getPrimaryKey().getName(), "in", Collections.emptyList());
    }

    /** The field names of a filter text: each name that an operator follows. */
    private static List<String> fieldNames(String filter) {
        List<? extends Token> tokens = new GLexer(CharStreams.fromString(filter)).getAllTokens();
        List<String> names = new ArrayList<>();
        for (int i = 0; i + 1 < tokens.size(); i++) {
            if (tokens.get(i).getType() == GLexer.IDENTIFIER && OPERATORS.contains(tokens.get(i + 1).getType())) {
                names.add(tokens.get(i).getText());
            }
        }
        return names;
    }

    /** True when a field path starts with an entry, or names a field found in an entry. */
    private static boolean isEntryField(MainEntityType type, String path) {
        IDataEntityProperty first = NcEntityTypeUtil.findProperty(type, path.split("\\.")[0]);
        return first instanceof EntryProp || (first != null && first.getParent() instanceof EntryType);
    }

    private static void addIfNotNull(List<QFilter> filters, QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * As {@link #getQFilters(String, String)}; with ignoreError a filter that does not parse gives no
     * condition instead of an error.
     */
    public static QFilter[] getQFilters(String entityNumber, String filter, boolean ignoreError) {
        try {
            return getQFilters(entityNumber, filter);
        } catch (RestApiException e) {
            if (!ignoreError) {
                throw e;
            }
            return new QFilter[0];
        }
    }
}

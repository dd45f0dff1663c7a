/*
 * Turns a text filter expression into a QFilter for the ORM query layer. Parse runs the ANTLR
 * lexer and parser for the G grammar, and this visitor then walks the tree. visitExp joins
 * comparisons with AND and OR and unwraps brackets. Each comparison goes through newFilter, which
 * looks up the field on the entity type held in the thread-local and hands the case to a strategy
 * chosen for that property. The strategies reuse the static build helpers, replaceQuotes and the
 * operator map.
 */
package kd.bos.nocode.restapi.service.query.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategy;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategyFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStream;

public class FilterVisitor extends GBaseVisitor<QFilter> {

    /**
     * newFilter reads this for every field lookup, so it must be set on the calling thread before
     * Parse runs.
     */
    public static final ThreadLocal<MainEntityType> mainEntityType = new ThreadLocal<MainEntityType>();

    private static Log log = LogFactory.getLog(FilterVisitor.class);

    /**
     * Maps the two-letter operator codes of the expression to the comparison text QFilter takes.
     * CS and BG both map to like; the text strategy tells them apart by their code, adding a
     * contains hint for CS or a trailing % for BG.
     */
    public static final HashMap<String, String> operators = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        // 等于
        {
            put("EQ", "=");
            // 不等于
            put("NQ", "!=");
            // 大于
            put("BT", ">");
            // 小于
            put("LT", "<");
            // 大于等于
            put("BQ", ">=");
            // 小于等于
            put("LQ", "<=");
            // 在...之中
            put("IN", "in");
            // 不在...之中
            put("NI", "not in");
            // 模糊匹配-包含
            put("CS", "like");
            // 前缀模糊匹配-包含
            put("BG", "like");
            // 模糊匹配-不包含
            put("NC", "not like");
        }
    };

    /**
     * Readable names for the same codes; LinkedHashMap keeps them in the order they are put here
     * when iterated.
     */
    public static final Map<String, String> operatorsDesc = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        // 等于
        {
            put("EQ", "等于");
            // 不等于
            put("NQ", "不等于");
            // 大于
            put("BT", "大于");
            // 小于
            put("LT", "小于");
            // 大于等于
            put("BQ", "大于等于");
            // 小于等于
            put("LQ", "小于等于");
            // 在...之中
            put("IN", "在...之中");
            // 不在...之中
            put("NI", "不在...之中");
            // 模糊匹配-包含
            put("CS", "模糊匹配-包含");
            // 前缀模糊匹配-包含
            put("BG", "前缀模糊匹配-包含");
            // 模糊匹配-不包含
            put("NC", "模糊匹配-不包含");
        }
    };

    List<QFilter> filters = new ArrayList<>();

    public QFilter[] getFilters() {
        QFilter[] items = new QFilter[filters.size()];
        return filters.toArray(items);
    }

    /**
     * Each call builds a fresh visitor, so compare_filters starts empty. The result is what
     * visiting the filterExp node of the parse rule returns.
     */
    public static QFilter Parse(String exp){
        CharStream stream = new ANTLRInputStream(exp);

        GLexer lexer = new GLexer(stream);

        TokenStream tokens = new CommonTokenStream(lexer);

        GParser parser = new GParser(tokens);

        parser.setBuildParseTree(true);

        GParser.ParseContext ctx = parser.parse();

        return new FilterVisitor().visitFilterExp(ctx.filterExp());
    }

    @Override
    public QFilter visitExp(GParser.ExpContext ctx) {
        GParser.Compare_expContext cctx = ctx.compare_exp();
        GParser.Logic_operatorContext lctx = ctx.logic_operator();
        //比较式
        if(cctx != null){
            // A lone comparison on an unknown field returns null here without error; only the
            // logic branch below turns a null side into an exception.
            return visitCompare(cctx);
        }
        else if(lctx != null){
            // Each side recurses, so nested logic builds a tree of and/or calls from the leaves
            // up.
            QFilter left = visitExp(ctx.exp(0));
            QFilter right = visitExp(ctx.exp(1));
            if(left == null || right == null)
                throw new RuntimeException("unknown field in filter expression");
            if(lctx.AND() != null)
                return left.and(right);
            return left.or(right);
        }
        else{
            //括号
            if("(".equals(ctx.getChild(0).getText())){
                return visitExp(ctx.exp(0));
            }
        }
        throw new RuntimeException("not supported");
    }

    List<QFilter> compare_filters = new ArrayList<>();

    /**
     * Takes the raw token text of the three parts. The value still has its quotes here; the
     * strategy strips them later through replaceQuotes.
     */
    private QFilter visitCompare(GParser.Compare_expContext ctx){
        String fn = ctx.fieldName().getText();
        String compare = ctx.compare_operator().getText();
        String value = ctx.value_exp().getText();

        return newFilter(fn, compare, value);
    }

    private QFilter newFilter(String field, String op, String value){
        // A null property means the field is unknown, and null is returned below.
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
        //特殊处理附件字段
        if ((property instanceof NoCodeAttachmentProp) && !field.contains(".fbasedataid.name")) {
            field += ".fbasedataid.name";
            property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
        }
        if(property == null) return null;

        //获得对应的strategy
        PropParserStrategy filterParserStrategy = PropParserStrategyFactory.getByProp(property);
        return filterParserStrategy.parse(property, field, op, value);
    }

    /**
     * Asks for every level of a dotted path to exist. For a.b.c the loop passes the prefixes a and
     * then a.b to and, next to the full path; a path without a dot gives one exists test.
     */
    public static QFilter buildExists(String property){
        QFilter filter = QFilter.exists(property);
        for(int currentDot = property.indexOf("."); currentDot != -1; currentDot = property.indexOf(".", currentDot + 1)){
            filter.and(QFilter.exists(property.substring(0, currentDot)));
        }
        return filter;
    }

    /**
     * A dotted path counts as null when the full path or any prefix is null. For a.b.c the
     * prefixes a and a.b are passed to or.
     */
    public static QFilter buildNull(String property){
        QFilter filter = QFilter.isNull(property);
        for(int currentDot = property.indexOf("."); currentDot != -1; currentDot = property.indexOf(".", currentDot + 1)){
            filter.or(QFilter.isNull(property.substring(0, currentDot)));
        }
        return filter;
    }

    /**
     * The reverse of buildNull: the full path and each prefix must be non-null, joined with and.
     */
    public static QFilter buildNotNull(String property){
        QFilter filter = QFilter.isNotNull(property);
        for(int currentDot = property.indexOf("."); currentDot != -1; currentDot = property.indexOf(".", currentDot + 1)){
            filter.and(QFilter.isNotNull(property.substring(0, currentDot)));
        }
        return filter;
    }

    static String[] stringpack = new String[]{"'", "\""};

    @Override
    public QFilter visitCompare_exp(GParser.Compare_expContext ctx) {

        // Each comparison reached by the default tree walk is also recorded in compare_filters
        // before the walk goes on into its children.
        compare_filters.add(visitCompare(ctx));

        return super.visitCompare_exp(ctx);
    }

    /**
     * One outer pair of single quotes is stripped, then one pair of double quotes, and a doubled
     * quote inside stands for one. "'abc'" gives abc, "'a''b'" gives a'b, and "'\"a\"'" gives a.
     */
    public static String replaceQuotes(String value){
        for(String sp : stringpack){
            if(value.startsWith(sp) && (value.endsWith(sp)))
                value = value.substring(1, value.lastIndexOf(sp)).replace(sp + sp, sp);
        }
        return value;
    }
}

/*
 * Builds a downloadable Excel import template for one form. parse walks the form's entity
 * properties and records, for each importable field, a property map and the list of sheet columns
 * the field expands to. writeHeader turns that description into a caption row, a key row and cell
 * tips on the data sheet, and adds a fixed format-guide sheet. flush writes the workbook to a
 * temporary file, and upload stores it through the attachment file service and returns a full URL.
 * The ExportWriterFormat is the shared state: fields fixes column order, properties holds each
 * field's settings, and the flexColumn maps hold split columns, so init must run before the header
 * is written.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ImportTemplateHelper {

    /**
     * Shared logger; records failures reading combo items and description texts that are not JSON.
     */
    private static Log log = LogFactory.getLog(ImportTemplateHelper.class);

    /**
     * Keys of the per-field property map that parse builds and writeHeader reads; the header code
     * also reads some of these keys as literal strings, so renaming one means changing both
     * places.
     */
    private static final String INPUT_TYPE_KEY = "InputType";
    private static final String INPUT_FORMAT = "InputFormat";
    private static final String INPUT_PROPKEY = "ImportProp";
    private static final String INPUT_PROPNAME = "ImportPropName";
    private static final String INPUT_VALUES = "InputValues";
    private static final String INPUT_DESC_KEY = "InputDesc";
    private static final String INPUT_DATA_KEY = "DataKey";
    private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
    private static final String COLWIDTH_KEY ="ColWidth";

    /**
     * Localized labels for name, code and id, loaded once per helper instance; kdName and kdCode
     * word the basedata column tips, and kdId captions a property named "id".
     */
    private String kdName = ResManager.loadKDString("名称","ImportTemplateHelper_0","bos-nocode-service",new Object[0]);
    private String kdCode = ResManager.loadKDString("编码","ImportTemplateHelper_1","bos-nocode-service",new Object[0]);
    private String kdId = ResManager.loadKDString("内码","ImportTemplateHelper_2","bos-nocode-service",new Object[0]);
    /**
     * Upper bound, in characters, that upload enforces on the stored file name, extension
     * included.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;

    public ImportTemplateHelper() {
    }

    /**
     * Resolves the form's main entity and fills a fresh ExportWriterFormat through parse, limited
     * to the languages getEnabledLangs allows; the column count parse returns is not kept, since
     * the writer's lists already describe every column.
     */
    public ExportWriterFormat init(String formId) {
        MainEntityType billEntity = EntityMetadataCache.getDataEntityType(formId);
        ExportWriterFormat writer = new ExportWriterFormat(billEntity.getName(), billEntity.getDisplayName().toString(), 0);
        List<EnabledLang> enableLangs = this.getEnabledLangs(formId);
        this.parse(billEntity, writer, enableLangs);
        return writer;
    }

    /**
     * Runs the whole template path: init describes the columns, writeHeader draws them, flush
     * uploads the file. The streaming workbook keeps up to 5000 rows in memory and compresses the
     * rows it spills to disk. sheet1 is created before the guide sheet, so it is the first sheet
     * in the file. The file name is the form caption plus a localized template suffix, and the
     * result is the attachment URL.
     */
    protected String buildTemplate(String formId) {
        ExportWriterFormat writer = this.init(formId);
        MainEntityType billEntity = EntityMetadataCache.getDataEntityType(formId);
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        this.writeHeader(wb, sheet, styles, writer);
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        return this.flush(wb, billEntity, formName + ResManager.loadKDString("_导入模板","ImportTemplateHelper_3","bos-nocode-service",new Object[0]));
    }

    /**
     * Appends one entry to writer.fields and writer.properties for each importable property of the
     * entity type, in property order. Returns writer.col plus the number of sheet columns those
     * fields take: multi-column kinds (basedata, multi-language, large text) add one per split
     * column, and every other kind adds one.
     */
    private int parse(DynamicObjectType entityType, ExportWriterFormat writer, List<EnabledLang> enableLangs) {
        // col starts at the writer's first column, so a later caller can continue counting from
        // this result.
        int col = writer.col;
        String ID = "id";
        String PID = "pid";
        DataEntityPropertyCollection properties = entityType.getProperties();
        entityType.getName();

        // ID and PID are compared case-insensitively, so a property named "ID" or "Pid" also takes
        // the id or pid branch.
        for (IDataEntityProperty fieldProperty : properties) {
            boolean isID = ID.equalsIgnoreCase(fieldProperty.getName());
            boolean isPID = PID.equalsIgnoreCase(fieldProperty.getName());

            // Skips long values, attachments, locale sub-properties and any field handle flagged
            // non-importable; none of these gets a column or a property map.
            if (fieldProperty instanceof LongProp
                    || fieldProperty instanceof AttachmentProp
                    || fieldProperty instanceof DynamicLocaleProperty
                    || (fieldProperty instanceof IFieldHandle && !((IFieldHandle)fieldProperty).isImportable())
                    || (fieldProperty instanceof FlexProp && !((IFieldHandle)fieldProperty).isImportable())
                    || (fieldProperty instanceof ItemClassProp && !((IFieldHandle)fieldProperty).isImportable())) {
                continue;
            }

            String propName = fieldProperty.getName();

            // Outside the main entity, id and pid are qualified with the owning entry's name, e.g.
            // "entry.id", so each entry's row id gets its own key in writer.properties instead of
            // overwriting another field's entry.
            if ((isID || isPID) && !(entityType instanceof MainEntityType)) {
                propName = fieldProperty.getParent().getName() + "." + propName;
            }

            // Link-entry and name-version-entry properties are left out entirely.
            if (!(fieldProperty instanceof LinkEntryProp) && !(fieldProperty instanceof NameVersionEntryProp)) {
                if (fieldProperty instanceof IFieldHandle) {
                    if (isID || isPID || ((IFieldHandle)fieldProperty).isImportable() || ((IFieldHandle)fieldProperty).isExportable()) {
                        // Current request language code; a multi-language field puts the column
                        // for this language first and uses it as its data key.
                        String currLang = RequestContext.getOrCreate().getLang().name();

                        // props and propDisplayNames list the sub-properties a basedata or
                        // large-text field splits into. When props is empty, basedata falls back
                        // to the referenced entity's number and name columns, and large text adds
                        // no split column.
                        List<String> props = new ArrayList<>();
                        List<String> dataKeyProps = new ArrayList<>();
                        List<String> propDisplayNames = new ArrayList<>();

                        boolean isBasedata = fieldProperty instanceof IBasedataField;
                        boolean isMultiLang = fieldProperty instanceof MuliLangTextProp;
                        boolean isLargeText = fieldProperty instanceof LargeTextProp;


                        // Per-field settings read later by writeHeader: propName, DisplayName,
                        // InputType, InputDesc (the cell tip), DataKey and MustInput, plus
                        // DecimalFormat, ImportProp/ImportPropName or PropType for some kinds.
                        Map<String, Object> property = new HashMap<>(16);
                        property.put("propName", propName);

                        // The caption comes from a fixed localized label for id and pid, otherwise
                        // from the display name of the first of the four field classes that
                        // matches.
                        LocaleString displayName = null;
                        if (isID) {
                            displayName = new LocaleString(ResManager.loadKDString("内码","ImportTemplateHelper_2", "bos-nocode-service", new Object[0]));
                        } else if (isPID) {
                            displayName = new LocaleString(ResManager.loadKDString("上级内码","ImportTemplateHelper_4", "bos-nocode-service", new Object[0]));
                        } else if (fieldProperty instanceof FieldProp) {
                            displayName = ((FieldProp)fieldProperty).getDisplayName();
                        } else if (fieldProperty instanceof BasedataProp) {
                            displayName = ((BasedataProp)fieldProperty).getDisplayName();
                        } else if (fieldProperty instanceof RefBillProp) {
                            displayName =  ((RefBillProp)fieldProperty).getDisplayName();
                        } else if (fieldProperty instanceof MulBasedataProp) {
                            displayName = ((MulBasedataProp)fieldProperty).getDisplayName();
                        }
                        // A missing display name is stored as "", so writeHeader never reads null
                        // for DisplayName.
                        property.put("DisplayName", displayName == null ? "" : displayName.toString());

                        // The InputType branches are tested in order, so large text and
                        // multi-language are checked before the generic text branch and a property
                        // matching several classes takes the first match. Only id, pid, text,
                        // decimal, time, date, datetime and multi-select combos get an InputDesc
                        // tip here.
                        if (isID) {
                            property.put(INPUT_TYPE_KEY, ID);
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性","ImportTemplateHelper_5", "bos-nocode-service", new Object[0]));

                        } else if (isPID) {
                            property.put(INPUT_TYPE_KEY, PID);
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系","ImportTemplateHelper_6", "bos-nocode-service", new Object[0]));

                        } else if (isLargeText) {
                            property.put(INPUT_TYPE_KEY, "largetext");
                        } else if (isMultiLang) {
                            property.put(INPUT_TYPE_KEY, "multilang");
                        } else if (fieldProperty instanceof TextProp||fieldProperty instanceof VarcharProp) {
                            property.put(INPUT_TYPE_KEY, "varchar");
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本","ImportTemplateHelper_7", "bos-nocode-service", new Object[0]));

                        } else if (fieldProperty instanceof DecimalProp) {
                            // The decimal scale is stored as "precision" inside DecimalFormat,
                            // which writeHeader passes to styles.getDecimalStyle for the column's
                            // default style.
                            property.put(INPUT_TYPE_KEY, "decimal");

                            Map<String, Object> decimalformat = new HashMap();
                            decimalformat.put("precision", ((DecimalProp)fieldProperty).getScale());
                            property.put(INPUT_DECIMAL_FORMAT, decimalformat);
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("数字","ImportTemplateHelper_8", "bos-nocode-service", new Object[0]));

                        } else if (isBasedata) {
                            // Basedata stores props and propDisplayNames by reference, so this map
                            // reflects whatever those lists hold when the split columns are built
                            // below.
                            property.put(INPUT_TYPE_KEY, "basedata");

                            property.put(INPUT_PROPKEY, props);
                            property.put(INPUT_PROPNAME, propDisplayNames);

                        } else if (fieldProperty instanceof TimeProp) {
                            property.put(INPUT_TYPE_KEY, "time");
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("时间，示例：12:00:00","ImportTemplateHelper_9", "bos-nocode-service", new Object[0]));

                        } else if (fieldProperty instanceof DateProp) {
                            property.put(INPUT_TYPE_KEY, "date");
                            property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期，示例：2018-05-01", "ImportTemplateHelper_10","bos-nocode-service", new Object[0]));
                        }else if(fieldProperty instanceof DateTimeProp){
                                property.put(INPUT_TYPE_KEY, "datetime");
                                property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00", "ImportTemplateHelper_11","bos-nocode-service", new Object[0]));

                        } else if (fieldProperty instanceof ComboProp) {
                            // Any failure while reading combo items is logged at warn level and
                            // rethrown as a KDBizException naming the field's display name and
                            // key.
                            try {
                                List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)fieldProperty).getComboItems());

                                //判断选项是否隐藏，不显示隐藏选项
                                Iterator<ValueMapItem> iterator = itemList.iterator();
                                while (iterator.hasNext()) {
                                    ValueMapItem next =  iterator.next();
                                    if(!next.isItemVisible()){
                                        iterator.remove();
                                    }
                                }

                                // Each visible option becomes "name # value"; for example, an
                                // option named "Red" with value "1" gives "Red # 1", and the
                                // header code splits on " # " to get the name back.
                                String[] items = new String[itemList.size()];
                                String[] itemDesc = new String[itemList.size()];
                                for (int index = 0; index < itemList.size(); index++) {
                                    items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
                                    itemDesc[index] = itemList.get(index).getName().toString();

                                }

                                // The whole option array is stored as InputType, so a combo
                                // carries an array there rather than a type word.
                                property.put(INPUT_TYPE_KEY, items);
                                //多选
                                if(fieldProperty instanceof MulComboProp){
                                    // Multi-select combos are marked with PropType and get a tip
                                    // listing every visible option name; single-select combos get
                                    // no tip.
                                    property.put("PropType", "MulComboProp");
                                    property.put(INPUT_DESC_KEY, ResManager.loadKDString("可选项：","ImportTemplateHelper_12", "bos-nocode-service", new Object[0])+String.join("、",itemDesc)+ResManager.loadKDString("，多个选项以‘,’分隔", "ImportTemplateHelper_13","bos-nocode-service", new Object[0]));

                                }
                            } catch (Exception e) {
                                log.warn(e);
                                throw new KDBizException(ResManager.loadKDString("获取下拉列表%1$s的选项失败：key=%2$s","ImportTemplateHelper_14", "bos-nocode-service", new Object[]{fieldProperty.getDisplayName(), fieldProperty.getName()}));
                            }
                        }

                        // DataKey is the request language for multi-language text, the literal
                        // "largetext" for large text, and a list for basedata, where each
                        // multi-basedata key is prefixed with "fbasedataid.". Other kinds get no
                        // DataKey.
                        if (isMultiLang) {
                            property.put("DataKey", currLang);
                        } else if (isLargeText) {
                            property.put("DataKey", "largetext");
                        } else if (fieldProperty instanceof IBasedataField) {
                            List<String> mulDataKey = null;
                            if (fieldProperty instanceof MulBasedataProp) {
                                mulDataKey = new ArrayList<>(props.size());
                                for (String p :props) {
                                    mulDataKey.add("fbasedataid." + p);
                                }
                            }

                            property.put("DataKey", mulDataKey==null? dataKeyProps : mulDataKey);
                        }

                        // MustInput is copied only from these three classes; writeHeader treats a
                        // missing value as optional and prefixes required captions with "*".
                        if (fieldProperty instanceof FieldProp) {
                            property.put("MustInput", ((FieldProp)fieldProperty).isMustInput());

                        } else if (fieldProperty instanceof BasedataProp) {
                            property.put("MustInput", ((BasedataProp)fieldProperty).isMustInput());

                        } else if (fieldProperty instanceof MulBasedataProp) {
                            property.put("MustInput", ((MulBasedataProp)fieldProperty).isMustInput());

                        }
                        // For multi-column fields, items, display and desc are parallel lists
                        // holding the key, caption and tip of each split column. They are stored
                        // in the writer's flex maps under propName, and both the key row and the
                        // caption row walk items in this order.
                        if (isBasedata || isMultiLang || isLargeText) {

                            List<String> items = new ArrayList<>();
                            List<String> display = new ArrayList<>();
                            List<String> desc = new ArrayList<>();
                            //基资
                            if (fieldProperty instanceof BasedataProp || fieldProperty instanceof MulBasedataProp) {
                                boolean isMulBasedata = fieldProperty instanceof MulBasedataProp;

                                String basedataColumnKey = propName;
                                String basedataColumnName = fieldProperty.getDisplayName().getLocaleValue();

                                // With no explicit sub-properties, basedata gets the default
                                // number and name columns; ItemClassProp gets none and so takes
                                // zero columns.
                                if (props.isEmpty()) {
                                    // ItemClassProp 不生成默认的编码、名称列
                                    if(!(fieldProperty instanceof ItemClassProp)){
                                        setDefaultBasedataProps(propName, fieldProperty, items, display, desc);
                                    }
                                }
                                else {
                                    // Each sub-property gives one key, "field.sub". Only the first
                                    // sub-property adds a tip; its wording depends on whether the
                                    // field holds one or several basedata values and on whether
                                    // that sub-property is "name" (name label) or anything else
                                    // (code label).
                                    for (String p : props) {
                                        items.add(basedataColumnKey + "." + p);
                                        if(desc.isEmpty()){
                                            desc.add(String.format(ResManager.loadKDString("%1$s，支持录入%2$s", "ImportTemplateHelper_53", "bos-nocode-service",
										new Object[]{isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "ImportTemplateHelper_16", "bos-nocode-service", new Object[0]) : ResManager.loadKDString("基础资料","ImportTemplateHelper_17", "bos-nocode-service", new Object[0]),
												"name".equals(p) ? kdName : kdCode}))) ;
                                        }
                                    }
                                    for (int i = 0; i < propDisplayNames.size(); i++) {
                                        display.add(basedataColumnName + "." + propDisplayNames.get(i));
                                    }
                                }
                            } else if (isMultiLang) {
                                // One column per enabled language, keyed "field.langNumber". The
                                // request language is inserted at the front and the others keep
                                // their order; for example, languages zh_CN then en_US with en_US
                                // current give ["desc.en_US", "desc.zh_CN"].
                                String comment = ResManager.loadKDString("文本","ImportTemplateHelper_7", "bos-nocode-service", new Object[0]);
                                for (EnabledLang lang : enableLangs) {
                                    if (lang.number.equals(currLang)) {
                                        items.add(0, propName + "." + lang.number);
                                        display.add(0, getDisplayName(fieldProperty) + "." + lang.name);
                                        desc.add(0, comment);
                                    } else {
                                        items.add(propName + "." + lang.number);
                                        display.add(getDisplayName(fieldProperty) + "." + lang.name);
                                        desc.add(comment);
                                    }
                                }
                            } else if (isLargeText) {
                                // Large text copies the sub-property keys and captions unchanged,
                                // without the field prefix, and adds no tips.
                                for (String p : props) {
                                    items.add(p);
                                }
                                for (int i = 0; i < propDisplayNames.size(); i++) {
                                    display.add(propDisplayNames.get(i));
                                }
                            }
                            writer.flexColumn.put(propName, items);
                            writer.flexColumnDisplay.put(propName, display);
                            writer.flexColumnDesc.put(propName, desc);
                            // col advances by the number of split columns, so a multi-column field
                            // with no items adds nothing.
                            col = col + items.size();
                        } else {
                            ++col;
                        }

                        // The order in which fields are registered here is the template's column
                        // order.
                        writer.fields.add(propName);
                        writer.properties.put(propName, property);
                    }
                }
            }
        }
        return col;
    }
    /**
     * Caption used for multi-language columns: "" for null, the localized id label for a property
     * named exactly "id", the property name when the display name is blank, and the display name
     * otherwise.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            return prop.getName();
        }
        return displayName.toString();
    }

    /**
     * Languages offered as multi-language columns. With no multi-language export setting for the
     * form, every enabled language is returned. Otherwise the default language is always kept, and
     * any other language is kept unless its lower-cased number maps to false; for example,
     * {"en_us": false} drops en_US unless it is the default, while a language missing from the
     * settings is kept.
     */
    private List<EnabledLang> getEnabledLangs(String formId) {
        IInteService service = (IInteService)ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        IExportService exportService = (IExportService)ServiceFactory.getService(IExportService.class);
        Map<String, Boolean> settingOfMultilang = exportService.getSettingOfMultilang(formId);
        if (CollectionUtils.isEmpty(settingOfMultilang)) {
            return multiLangEnabledLang;
        } else {
            List<EnabledLang> result = new ArrayList(multiLangEnabledLang.size());
            Iterator<EnabledLang> langIterator = multiLangEnabledLang.iterator();

            // The outer loop runs once: the inner loop drains the iterator and the method then
            // returns.
            while(true) {
                while(langIterator.hasNext()) {
                    EnabledLang enabledLang = langIterator.next();
                    if (enabledLang.getIsDefault()) {
                        result.add(enabledLang);
                    } else {
                        String key = enabledLang.getNumber().toLowerCase();
                        if (settingOfMultilang.getOrDefault(key, Boolean.TRUE)) {
                            result.add(enabledLang);
                        }
                    }
                }

                return result;
            }
        }
    }

    /**
     * Adds two split columns for a basedata field: the referenced entity's number property, then
     * its name property. For example, a field "customer" captioned "Customer" whose type has
     * number property "number" labelled "Code" yields key "customer.number" with caption
     * "Customer.Code", and then the name column in the same way. The tips say the column takes a
     * code or a name, with a comma-separated variant for MulBasedataProp.
     */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty fieldProperty, List<String> items, List<String> display, List<String> desc) {
        boolean isMulBasedata = fieldProperty instanceof MulBasedataProp;
        String basedataColumnName = fieldProperty.getDisplayName().getLocaleValue();

        String bdNumProp = this.getBasedataNumberProp((IBasedataField)fieldProperty);
        String bdNameProp = this.getBasedataNameProp((IBasedataField)fieldProperty);
        String disPlayNumber = basedataColumnName + this.appendName((IBasedataField)fieldProperty, bdNumProp);
        String disPlayName = basedataColumnName + this.appendName((IBasedataField)fieldProperty, bdNameProp);

        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(ResManager.loadKDString("%s，支持录入编码","ImportTemplateHelper_18", "bos-nocode-service", new Object[]{isMulBasedata?ResManager.loadKDString("多个关联表单用逗号分隔","ImportTemplateHelper_19", "bos-nocode-service", new Object[0]):ResManager.loadKDString("关联表单","ImportTemplateHelper_20", "bos-nocode-service", new Object[0])}));
        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(ResManager.loadKDString("%s，支持录入名称","ImportTemplateHelper_21", "bos-nocode-service", new Object[]{isMulBasedata?ResManager.loadKDString("多个关联表单用逗号分隔","ImportTemplateHelper_19", "bos-nocode-service", new Object[0]):ResManager.loadKDString("关联表单","ImportTemplateHelper_20", "bos-nocode-service", new Object[0])}));
    }

    /**
     * Both lookups cast the field's complex type to BasedataEntityType, so the field must
     * reference a basedata entity or a ClassCastException follows.
     */
    private String getBasedataNumberProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        return entityType.getNumberProperty();
    }

    private String getBasedataNameProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        return entityType.getNameProperty();
    }

    /**
     * Returns "." plus the referenced property's display name, or "." plus the raw property name
     * when the referenced type has no such property; the caller appends the result to the field
     * caption.
     */
    private String appendName(IBasedataField prop, String propName) {
        String displayName;
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if (entityType.getProperty(propName) != null) {
            displayName = "." + bdProp.getDisplayName();
        } else {
            displayName = "." + propName;
        }

        return displayName;
    }

    /**
     * Fills the data sheet's header rows and adds the format-guide sheet. A window size of -1
     * keeps every row of the guide sheet in memory, so none is flushed while it is being written.
     */
    private void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        SXSSFSheet formatSpecificationSheet = wb.createSheet(ResManager.loadKDString("格式说明","ImportTemplateHelper_22", "bos-nocode-service", new Object[0]));
        formatSpecificationSheet.setRandomAccessWindowSize(-1);

        int offset = 0;
        // Offset 0 and no dropdown sheet: captions start at format.col.
        writeHeader(wb, sheet, null, styles, format, offset);
        // The rows importdata and NoCodeSheetHandler read: 0 "<caption> # <form>", 2 captions, 3 field keys.
        getRow(sheet, 0).createCell(format.col).setCellValue(format.getDisplayName() + " # " + format.getName());
        // Row 3 keys must line up with row 2 captions. Each field contributes its flexColumn keys,
        // or just its own name when it has none, in fields order, which gives the same order and
        // column counts as the caption loop.
        SXSSFRow keyRow = getRow(sheet, 3);
        int keyCol = format.col;
        for (String field : format.fields) {
            for (String key : format.flexColumn.getOrDefault(field, Collections.singletonList(field))) {
                keyRow.createCell(keyCol++).setCellValue(key);
            }
        }
        // The guide sheet's content is fixed and does not depend on the form.
        buildFormatSpecificationSheet(formatSpecificationSheet, wb);
    }
    /**
     * Writes the caption row (2), starting at column format.col + preOffset. Returns the offset after the
     * last column written, so a later caller can continue from there.
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles, ExportWriterFormat format, int preOffset) {
        // Captions always go to row 2; getRow reuses that row if another writer has already put
        // cells in it.
        SXSSFRow titleRow = getRow(sheet, 2);
        int offset = preOffset;
        String caption = "";
        SXSSFCell cell ;
        // For each field: sets the column's default style by input type, writes the caption
        // (prefixed "*" when MustInput is true), sizes the column, and attaches InputDesc as a
        // cell comment.
        for (int i = 0; i < format.fields.size(); ++i) {
            String fieldName = (String) format.fields.get(i);
            Map<String,Object> property = (Map) format.properties.get(fieldName);
            boolean mustInput = false;
            Object inputType = null;

            // A field with no property map still gets a caption cell, but no column style, width
            // or tip.
            if (property != null) {
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get("InputType");
                // The id column defaults to the text style; "pid" does not match here and reaches
                // the final text branch.
                if ("id".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                } else if (inputType instanceof JSONArray) {
                    // This branch runs only when InputType is a fastjson JSONArray; the String[]
                    // that parse stores for combos is not one, so those columns reach the final
                    // text branch.
                    List<String> items = new ArrayList<>();


                    ((JSONArray) inputType).forEach(obj-> items.add(obj.toString().split("" +
                            " # ", -1)[0]));

                    if (!items.isEmpty()&&!"MulComboProp".equals(property.get("PropType"))) {
                    }
                } else if ("date".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDatetimeStyle());
                } else if ("decimal".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDecimalStyle(wb, (Map) property.get("DecimalFormat")));
                } else {
                    // Multi-column kinds write one caption cell per split column and advance
                    // offset for each. The continue then skips the single-cell caption code below,
                    // so the field is not written twice. If the writer has no split list for the
                    // field, nothing is written and offset does not move.
                    if (multipleColumnsField(inputType)) {
                        List<String> splitCols = (List)format.flexColumn.get(fieldName);
                        List<String> splitColDisplayNames = (List)format.flexColumnDisplay.get(fieldName);
                        List<String> splitColDesc = (List)format.flexColumnDesc.get(fieldName);
                        if (splitCols != null) {
                            //基资列拆分
                            for (int j = 0; j < splitCols.size(); j++) {
                                // Only the first split column carries the "*" and the must-input
                                // title style.
                                String displayName = dealDisplayName(j,format.getExchangeNameAndMark(),property,splitCols,splitColDisplayNames);
                                caption = (j == 0 && mustInput ? "*" : "") + displayName;
                                sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                                cell = createCell(wb, titleRow, format.col + offset, j == 0 && mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
                                cell.setCellValue(caption);
                                // A tip is bound only while a matching desc entry exists: explicit
                                // basedata sub-properties carry a tip on their first column only,
                                // and large-text columns carry none.
                                if(j<splitColDesc.size()){
                                    bindCellTip(sheet, cell, format.col + offset, titleRow.getRowNum(), splitColDesc.get(j));
                                }

                                // A positive integer ColWidth sets the width directly (times 32);
                                // otherwise the caption length decides, see calcColumnWidth.
                                Object colWidth = property.get(COLWIDTH_KEY);
                                int designatedColWidth = colWidth instanceof Integer? ((Integer) colWidth).intValue() : 0;
                                sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption,designatedColWidth));
                                Object ImportProp = property.get(INPUT_PROPKEY);
                                boolean isImportPropValid = ImportProp instanceof List && !((List<?>) ImportProp).isEmpty();
                                if (isImportPropValid) {
                                    List<String> importPropList = (List<String>) ImportProp;
                                    if (splitCols.get(j).contains(importPropList.get(0))) {
                                    }
                                }
                                ++offset;
                            }
                        }
                        // 跳过外层循环的当前迭代，避免重复处理
                        continue;
                    } else {
                        sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                    }
                }
                // When names and descriptions are exchanged and EntityDescription is set, the
                // caption is replaced by the description resolved for the current language and
                // this field's key.
                String displayName = (String)property.get("DisplayName");
                String propName = property.get("propName") instanceof String ? (String) property.get("propName") : "";
                if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(property.get("EntityDescription"))) {
                    String descValue = (String) property.get("EntityDescription");
                    displayName = getRealDescByInputType(descValue, property, null, propName);
                }
                caption = (mustInput ? "*" : "") + displayName;
            }

            cell = createCell(wb, titleRow, format.col + offset, mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
            cell.setCellValue(caption);
            // Column 0 is not resized here; buildTips sizes column 0 when it writes the tip block
            // there.
            if (property != null && format.col + offset != 0) {
                // 根据标题长度设置列宽
                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? ((Integer) colWidth).intValue() : 0;
                sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption,designatedColWidth));
            }
            // The tip is attached only when InputDesc is present; bindCellTip then ignores a blank
            // value.
            if (property != null && property.containsKey("InputDesc")) {
                String tip = (String)property.getOrDefault("InputDesc", "");
                bindCellTip(sheet, cell, format.col + offset, titleRow.getRowNum(), tip);
            }
            // Each single-column field takes exactly one column, including fields without a
            // property map.
            ++offset;
        }
        return offset;
    }
    /**
     * Writes a fixed 15-row by 3-column guide (field type, format example, notes) from cells keyed
     * "r{row}_c{col}"; all 45 keys are filled above. Each cell gets its own wrap-text style, so
     * the multi-line examples show on separate lines, at the cost of 45 new cell styles per
     * template.
     */
    private void buildFormatSpecificationSheet(SXSSFSheet formatSpecificationSheet,SXSSFWorkbook wb) {
        Map<String,String> cellDataMap = new HashMap<String,String>(50);
        cellDataMap.put("r0_c0",ResManager.loadKDString("字段类型","ImportTemplateHelper_23","bos-nocode-service",new Object[0]));
        cellDataMap.put("r0_c1",ResManager.loadKDString("规范格式示例","ImportTemplateHelper_24","bos-nocode-service",new Object[0]));
        cellDataMap.put("r0_c2",ResManager.loadKDString("说明","ImportTemplateHelper_25","bos-nocode-service",new Object[0]));

        // The date-like rows share the same text: examples of the accepted date forms in column 1
        // and the matching patterns in column 2.
        cellDataMap.put("r1_c0",ResManager.loadKDString("创建日期","ImportTemplateHelper_26","bos-nocode-service",new Object[0]));
        cellDataMap.put("r1_c1",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "2022-09-16  10:30:15 \n" +
                "2022-09-16\n" +
                "2022/09/16  10:30:15\n" +
                "2022/09/16\n" +
                ResManager.loadKDString("2022年9月16日","ImportTemplateHelper_28","bos-nocode-service",new Object[0]) + "\n"
        );
        cellDataMap.put("r1_c2",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "yyyy-MM-dd  HH:mm:ss\n" +
                "yyyy-MM-dd\n" +
                "yyyy/MM/dd  HH:mm:ss\n" +
                "yyyy/MM/dd\n" +
                ResManager.loadKDString("yyyy年MM月dd日","ImportTemplateHelper_29","bos-nocode-service",new Object[0]) + "\n");

        cellDataMap.put("r2_c0",ResManager.loadKDString("创建人","ImportTemplateHelper_30","bos-nocode-service",new Object[0]));
        cellDataMap.put("r2_c1",ResManager.loadKDString("小刘","ImportTemplateHelper_31","bos-nocode-service",new Object[0]));
        cellDataMap.put("r2_c2","");

        cellDataMap.put("r3_c0",ResManager.loadKDString("修改日期","ImportTemplateHelper_32","bos-nocode-service",new Object[0]));
        cellDataMap.put("r3_c1",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "2022-09-16  10:30:15 \n" +
                "2022-09-16\n" +
                "2022/09/16  10:30:15\n" +
                "2022/09/16\n" +
                ResManager.loadKDString("2022年9月16日","ImportTemplateHelper_28","bos-nocode-service",new Object[0]) + "\n"
        );
        cellDataMap.put("r3_c2",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "yyyy-MM-dd  HH:mm:ss\n" +
                "yyyy-MM-dd\n" +
                "yyyy/MM/dd  HH:mm:ss\n" +
                "yyyy/MM/dd\n" +
                ResManager.loadKDString("yyyy年MM月dd日","ImportTemplateHelper_29","bos-nocode-service",new Object[0]) + "\n");

        cellDataMap.put("r4_c0",ResManager.loadKDString("修改人","ImportTemplateHelper_33","bos-nocode-service",new Object[0]));
        cellDataMap.put("r4_c1",ResManager.loadKDString("小刘","ImportTemplateHelper_31","bos-nocode-service",new Object[0]));
        cellDataMap.put("r4_c2","");

        cellDataMap.put("r5_c0",ResManager.loadKDString("表单编号","ImportTemplateHelper_34","bos-nocode-service",new Object[0]));
        cellDataMap.put("r5_c1",ResManager.loadKDString("无规范格式要求","ImportTemplateHelper_35","bos-nocode-service",new Object[0]));
        cellDataMap.put("r5_c2","");

        cellDataMap.put("r6_c0",ResManager.loadKDString("表单状态","ImportTemplateHelper_36","bos-nocode-service",new Object[0]));
        cellDataMap.put("r6_c1",ResManager.loadKDString("表单状态示例","ImportTemplateHelper_37","bos-nocode-service",new Object[0]));
        cellDataMap.put("r6_c2","");

        cellDataMap.put("r7_c0",ResManager.loadKDString("单行文本","ImportTemplateHelper_38","bos-nocode-service",new Object[0]));
        cellDataMap.put("r7_c1",ResManager.loadKDString("单行示例文本","ImportTemplateHelper_39","bos-nocode-service",new Object[0]));
        cellDataMap.put("r7_c2","");

        cellDataMap.put("r8_c0",ResManager.loadKDString("多行文本","ImportTemplateHelper_40","bos-nocode-service",new Object[0]));
        cellDataMap.put("r8_c1",ResManager.loadKDString("多行示例文本","ImportTemplateHelper_41","bos-nocode-service",new Object[0])+"\n"+ResManager.loadKDString("多行示例文本","ImportTemplateHelper_41","bos-nocode-service",new Object[0])+"\n"
        );
        cellDataMap.put("r8_c2","");

        cellDataMap.put("r9_c0",ResManager.loadKDString("选项（单选）","ImportTemplateHelper_42","bos-nocode-service",new Object[0]));
        cellDataMap.put("r9_c1",ResManager.loadKDString("示例选项A","ImportTemplateHelper_43","bos-nocode-service",new Object[0]));
        cellDataMap.put("r9_c2","");

        cellDataMap.put("r10_c0",ResManager.loadKDString("选项（多选）","ImportTemplateHelper_44","bos-nocode-service",new Object[0]));
        cellDataMap.put("r10_c1",ResManager.loadKDString("示例选项A, 示例选项B","ImportTemplateHelper_45","bos-nocode-service",new Object[0]));
        cellDataMap.put("r10_c2",ResManager.loadKDString("不同选项之间使用英文字符%s隔开","ImportTemplateHelper_46","bos-nocode-service",new Object[]{","}));

        cellDataMap.put("r11_c0",ResManager.loadKDString("数字","ImportTemplateHelper_8","bos-nocode-service",new Object[0]));
        cellDataMap.put("r11_c1","12345.12");
        cellDataMap.put("r11_c2","");

        cellDataMap.put("r12_c0",ResManager.loadKDString("日期","ImportTemplateHelper_47","bos-nocode-service",new Object[0]));
        cellDataMap.put("r12_c1",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "2022-09-16  10:30:15 \n" +
                "2022-09-16\n" +
                "2022/09/16  10:30:15\n" +
                "2022/09/16\n" +
                ResManager.loadKDString("2022年9月16日","ImportTemplateHelper_28","bos-nocode-service",new Object[0]) + "\n"
        );
        cellDataMap.put("r12_c2",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "yyyy-MM-dd  HH:mm:ss\n" +
                "yyyy-MM-dd\n" +
                "yyyy/MM/dd  HH:mm:ss\n" +
                "yyyy/MM/dd\n" +
                ResManager.loadKDString("yyyy年MM月dd日","ImportTemplateHelper_29","bos-nocode-service",new Object[0]) + "\n");


        cellDataMap.put("r13_c0",ResManager.loadKDString("日期范围（开始）","ImportTemplateHelper_48","bos-nocode-service",new Object[0]));
        cellDataMap.put("r13_c1",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "2022-09-16  10:30:15 \n" +
                "2022-09-16\n" +
                "2022/09/16  10:30:15\n" +
                "2022/09/16\n" +
                ResManager.loadKDString("2022年9月16日","ImportTemplateHelper_28","bos-nocode-service",new Object[0]) + "\n"
        );
        cellDataMap.put("r13_c2",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "yyyy-MM-dd  HH:mm:ss\n" +
                "yyyy-MM-dd\n" +
                "yyyy/MM/dd  HH:mm:ss\n" +
                "yyyy/MM/dd\n" +
                ResManager.loadKDString("yyyy年MM月dd日","ImportTemplateHelper_29","bos-nocode-service",new Object[0]) + "\n");

        cellDataMap.put("r14_c0",ResManager.loadKDString("日期范围（结束）","ImportTemplateHelper_49","bos-nocode-service",new Object[0]));
        cellDataMap.put("r14_c1",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "2022-09-16  10:30:15 \n" +
                "2022-09-16\n" +
                "2022/09/16  10:30:15\n" +
                "2022/09/16\n" +
                ResManager.loadKDString("2022年9月16日","ImportTemplateHelper_28","bos-nocode-service",new Object[0]) + "\n"
        );
        cellDataMap.put("r14_c2",ResManager.loadKDString("目前支持以下格式","ImportTemplateHelper_27","bos-nocode-service",new Object[0])+"\n" +
                "yyyy-MM-dd  HH:mm:ss\n" +
                "yyyy-MM-dd\n" +
                "yyyy/MM/dd  HH:mm:ss\n" +
                "yyyy/MM/dd\n" +
                ResManager.loadKDString("yyyy年MM月dd日","ImportTemplateHelper_29","bos-nocode-service",new Object[0]) + "\n");

        // The loop bounds must match the keys above: a row or column added to the map but not to
        // these bounds is not written, and a key missing from the map leaves its cell empty.
        for (int i = 0; i < 15; i++) {
            SXSSFRow curRow = formatSpecificationSheet.createRow(i);
            for (int j = 0; j < 3; j++) {
                String cellValue = cellDataMap.get("r"+i+"_"+"c"+j);
                SXSSFCell curRowCell = curRow.createCell(j);
                curRowCell.setCellValue(cellValue);

                CellStyle cellStyle = wb.createCellStyle();
                cellStyle.setWrapText(true);
                curRowCell.setCellStyle(cellStyle);
            }
        }
        // Widths are in 1/256 of a character: 5632, 7680 and 10240 give 22, 30 and 40 characters.
        formatSpecificationSheet.setColumnWidth(0, 5632);
        formatSpecificationSheet.setColumnWidth(1, 7680);
        formatSpecificationSheet.setColumnWidth(2, 10240);
    }

    /**
     * Returns the existing row or creates it, so several writers can add cells to rows 0, 2 and 3
     * without replacing each other's cells.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }

        return row;
    }

    /**
     * Creates a cell at the column and applies the given style in one step.
     */
    private static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }
    /**
     * Input types whose field spans several split columns recorded in the writer's flex maps
     * rather than a single column.
     */
    private static Boolean multipleColumnsField(Object inputType) {
        return "basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType)||"largetext".equals(inputType);
    }
    /**
     * Strips everything up to the first dot from each split key: "customer.number" becomes
     * "number", "a.b.c" becomes "b.c", and keys without a dot stay as they are.
     */
    private static List<String> getPropList(List<String> splitCols) {
        List<String> propList = new ArrayList<>(splitCols.size());
        for (String splitCol : splitCols) {
            if (splitCol.contains(".")) {
                splitCol = splitCol.substring(splitCol.indexOf(".") + 1);
            }
            propList.add(splitCol);
        }
        return propList;
    }
    /**
     * Caption for split column j. It parses the field's EntityDescription into per-language,
     * per-sub-property texts and looks up this column's sub-property in the current language. If
     * exchangeNameAndMark is set and a text is found, that text becomes the caption, and the
     * original caption is first saved in property under "splitColumnName". With no mapping for the
     * current language, the plain split caption is returned.
     */
    public static String dealDisplayName(int j, Boolean exchangeNameAndMark,Map<String, Object> property,List<String> splitCols, List<String> splitColDisplayNames) {
        String inputType = (String)property.get("InputType");
        String displayName = splitColDisplayNames.get(j);
        String description = (String)property.get("EntityDescription");
        String columnNumber =splitCols.get(j);
        List<String> propList = getPropList(splitCols);

        // Lang.get().toString() must match the language codes used as keys in the description,
        // e.g. "zh_CN".
        String curLangKey = Lang.get().toString();
        Map<String, Map<String, String>> langPropDesMapping = getLangPropDesMapping(description, propList);
        Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
        if(propDesMapping == null){
            return displayName;
        }
        boolean hasDescriptions = propDesMapping.size()>0;
        if (columnNumber.contains(".")) {
            columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
        }
        String curLangDes = propDesMapping.get(columnNumber);
        boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);

        if (isFlexOrLargetext) {
            // For flex and large text, the first text in the map is used whatever the column's
            // key.
            Optional<String> firstValue = propDesMapping.values().stream().findFirst();
            curLangDes = firstValue.orElse(curLangDes);
        }
        if (exchangeNameAndMark && StringUtils.isNotBlank(curLangDes)) {
            property.put("splitColumnName",displayName);
            String suffix = !hasDescriptions && displayName.contains(".") ? displayName.substring(displayName.indexOf(".")) : "";
            displayName = curLangDes + suffix;
        }
        return displayName;
    }

    /**
     * Accepts either a JSON object in the new format, which is returned as parsed, or old "#key"
     * text. Old text is expanded into the same nested shape, with an equal inner map for every
     * enabled language.
     */
    public static Map<String/* 语言编码 */, Map<String/* 外键的最末层属性name*/,String/* 语言描述*/>> getLangPropDesMapping(String des,List<String> keyList) {
        // 语言项的描述有两种格式，旧格式例如：
        // #fadf#福建-fadf
        // #zh_CN#中文-zh_CN
        // 新格式：
        // 新格式为Map<String/* 语言编码 */, Map<String/* 外键的最末层属性name*/,String/* 语言描述*/>>，
        // 例如：{"zh_CN":{"testscopeentity.supplier":"address","name":"supplier1"}}
        Map<String/* 语言编码 */, Map<String/* 外键的最末层属性name*/,String/* 语言描述*/>> langPropDesMapping = null;
        boolean newFormatJsonString = false;
        // 尝试按新格式解析des，如果解析失败，则按旧格式解析des
        try {
            // Any parse exception is taken to mean the old format; the failure is only logged at
            // debug level.
            langPropDesMapping = SerializationUtils.fromJsonString(des, Map.class);
            newFormatJsonString = true;
        } catch (Exception formatException) {
            log.debug("format des to langPropDesMapping fail , source des is " + des);
        }
        if (newFormatJsonString) {// 如果是新格式，直接返回反序列化结果
            return langPropDesMapping;
        } else {// 如果不是新格式，按旧格式解析des，然后封装为以语言编码为key的嵌套map返回
            langPropDesMapping = getLangPropDesMappingFormOldFormat(des, keyList);
        }
        return langPropDesMapping;
    }
    /**
     * Builds one inner map per enabled language, in the order the language service returns them;
     * each map is computed separately from the same text.
     */
    private static Map<String, Map<String, String>> getLangPropDesMappingFormOldFormat(String des, List<String> keyList) {
        List<String> enabledLangList = getEnabledLangList();
        // 把des按所有启用语言封装为Map<语言编码,<外键的最末层属性name,语言描述>>，每种语言的值相同；
        // 如果des中找不到传入的属性标识，则把整个des设置给传入的所有外键属性
        Map<String/* 语言编码 */, Map<String/* 外键的最末层属性name*/,String/* 语言描述*/>> langPropDesMapping = new LinkedHashMap<>(enabledLangList.size());
        for (String langNumber : enabledLangList) {
            Map<String/* 外键的最末层属性name*/,String/* 语言描述*/> propDesMapping = getKeyDesMapping(des, keyList);
            langPropDesMapping.put(langNumber, propDesMapping);
        }
        return langPropDesMapping;
    }
    /**
     * Numbers of all multi-language-enabled languages, without the per-form export filter that
     * getEnabledLangs applies.
     */
    private static List<String> getEnabledLangList() {
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
        List<String> langList = new ArrayList<>(enabledLang.size());
        for (EnabledLang lang : enabledLang) {
            langList.add(lang.getNumber());
        }
        return langList;
    }
    /**
     * Splits old-format text into per-key pieces. Each key's text runs from just after "#key" to
     * the start of the next key found, or to the end of the text. For example, des "#a#x#b#y" with
     * keys [a, b] finds "#a" at 0 and "#b" at 4, giving a -> "#x" and b -> "#y", so the separating
     * "#" stays at the front. Keys absent from des get no entry, unless no key is found at all.
     */
    private static  Map<String/* 外键的最末层属性name*/,String/* 语言描述*/> getKeyDesMapping(String des,List<String> keyList) {
        if(des==null) {
            des = "";
        }
        // 初始化keyDesMapping,key是字段属性name，value是字段语言描述
        Map<String/* 外键的最末层属性name*/,String/* 语言描述*/> keyDesMapping = new LinkedHashMap<>(keyList.size());

        // 设置key为字段标识，value为des中key所在的开始位置的索引,例如：#fadf#福建-fadf，如果key是“fadf”，则value就是0
        Map<String/* 外键的最末层属性name*/,Integer/*key所在的开始位置*/> keyIndexMapping = new HashMap<>(keyList.size());
        // Matching uses contains and indexOf, so only the first occurrence of "#key" counts, and a
        // key that is a prefix of another (e.g. "#na" inside "#name") also matches.
        for (String key : keyList){
            String langKey = "#" + key;
            if(des.contains(langKey)){
                keyIndexMapping.put(langKey,des.indexOf(langKey));
            }

        }
        // 对于不识别格式的，直接返回语言的原始描述。例如：des为空，或者des为普通语言描述不含#
        if(keyIndexMapping.size()==0 ||des.equals("" )){
            // Null was turned into "" above, so empty text, or text with no known key, maps every
            // key to that same whole text.
            for (String key : keyList) {
                keyDesMapping.put(key,des);
            }
            return keyDesMapping;
        }
        // Pieces are cut in order of position in des, not in keyList order, and the result map
        // keeps that sorted order.
        List<Map.Entry<String, Integer>> langKeyIndexMappingList = sortMap(keyIndexMapping);
        for(int i = 0;i<langKeyIndexMappingList.size();i++){
            Map.Entry<String, Integer> curEntry = langKeyIndexMappingList.get(i);
            String curLangNumberKey = curEntry.getKey();
            String curLangDes ;
            if(i==langKeyIndexMappingList.size()-1){
                curLangDes = des.substring(curEntry.getValue()+curLangNumberKey.length());
                keyDesMapping.put(curEntry.getKey().substring(1),curLangDes);
                break;
            }
            Map.Entry<String, Integer> nextEntry = langKeyIndexMappingList.get(i+1);

            curLangDes = des.substring(curEntry.getValue()+curLangNumberKey.length(),nextEntry.getValue());
            keyDesMapping.put(curEntry.getKey().substring(1),curLangDes);
        }

        return keyDesMapping;
    }

    /**
     * Orders the entries by ascending start index.
     */
    private static List<Map.Entry<String, Integer>> sortMap(Map<String, Integer> langKeyIndexMapping) {
        List<Map.Entry<String, Integer>> entryList = new ArrayList<>(langKeyIndexMapping.entrySet());
        Collections.sort(entryList, Comparator.comparingInt(Map.Entry::getValue));
        return entryList;
    }
    /**
     * Attaches a cell comment; a blank tip adds nothing. The anchor runs from the cell's column
     * and row to two columns right and three rows down, which sets the size of the comment box.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
    if (StringUtils.isBlank(tip)) {
        return;
    } else {
        SXSSFDrawing p = sheet.createDrawingPatriarch();
        Comment comment = p.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short)colSeq, rowSeq, (short)colSeq + 2, rowSeq + 3));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
    }
}

    /**
     * Width in 1/256-character units. A positive designated width is multiplied by 32, so 100
     * gives 3200. Otherwise the caption's GBK byte length plus 8 is used, so each CJK character
     * counts twice: "*名称" is 1+4 bytes, giving (5+8)*256 = 3328. UTF-8 is used if GBK is
     * unavailable, and results are capped at 51200, i.e. 200 characters.
     */
    private static int calcColumnWidth(String caption, int designatedColWidth) {
        if(designatedColWidth>0){
            return designatedColWidth*32;
        }
        int colWidth = 0;
        try {
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }

        return Math.min(colWidth, 51200);
    }
    /**
     * Writes a field's description into the comment row. With exchangeNameAndMark on and a
     * description present, the cell shows the original caption instead: splitColumnName if
     * dealDisplayName saved one, otherwise DisplayName. Column 0 gets the general tip block, with
     * the description appended to it.
     */
    private static void writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format, ExportSheetStyle styles, Map<String, Object> property, String columnNumber,List<String> propList, int offset) {
        String entityDesc =  (String)property.get("EntityDescription");
        entityDesc = getRealDescByInputType(entityDesc, property ,propList, columnNumber);
        if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDesc)) {
            entityDesc =StringUtils.isNotBlank(property.get("splitColumnName")) ? (String)property.get("splitColumnName") : (String)property.get("DisplayName");
        }
        if (format.col + offset == 0) {
            StringBuilder tips = buildTips(format, commentRow, entityDesc, property);
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            createCell(wb, commentRow, 0, textHighLightStyle).setCellValue(tips.toString());
        } else if (StringUtils.isNotBlank(entityDesc)) {
            createCell(wb, commentRow, format.col + offset, styles.getTextStyle()).setCellValue(entityDesc);
        }

    }
    /**
     * Resolves the current-language description for one column key after stripping the part up to
     * the first dot; without propList, that key is the only lookup key. Returns "" when the
     * current language has no mapping and null when it has no text for the key. Flex and large
     * text take the first text in the map instead.
     */
    public static String getRealDescByInputType(String entityDesc ,Map<String, Object> property,List<String> propList, String columnNumber) {
        if (columnNumber.contains(".")) {
            columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
        }
        Object inputType = property.get(INPUT_TYPE_KEY);
        String curLangKey = Lang.get().toString();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(propList)){
            propList = new ArrayList<>(1);
            propList.add(columnNumber);
        }
        Map<String, Map<String, String>> langPropDesMapping = getLangPropDesMapping(entityDesc, propList);
        Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
        if(propDesMapping == null){
            return "";
        }
        entityDesc = propDesMapping.get(columnNumber);
        boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);
        if (isFlexOrLargetext) {
            // 对于辅助属性与大文本，取第一个描述
            Optional<String> firstValue = propDesMapping.values().stream().findFirst();
            entityDesc = firstValue.orElse(entityDesc);
        }
        return entityDesc;
    }

    /**
     * Collects the fixed tip lines, optional markers for the set-null, split-sub-entries and
     * multi-language-update modes, and the description after a separator line. Column 0 is then
     * sized to the longest line unless ColWidth overrides it.
     */
    private static StringBuilder buildTips(ExportWriterFormat format, SXSSFRow commentRow, String entityDesc, Map<String, Object> property) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求","ImportTemplateHelper_50", "bos-nocode-service", new Object[0]));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段","ImportTemplateHelper_51", "bos-nocode-service", new Object[0]));
        if (format.getEnableSetNull()) {
            tips.add(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）","ImportTemplateHelper_52", "bos-nocode-service", new Object[0]));
        }
        if (format.getSplitSubEntries()) {
            tips.add("#SplitSubEntries");
        }
        if (format.getForUpdateMultiLangFields()) {
            tips.add("#ForUpdateMultiLangFields");
        }
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
        }
        int lineCount = addTips(strb, tips);
        // The comparator never returns 0, so among lines of equal length the pick depends on
        // stream order; only the length affects the width.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        // The row height is one default row height per tip line; for example, four lines give four
        // default heights.
        commentRow.setHeightInPoints(lineCount * commentRow.getSheet().getDefaultRowHeightInPoints());
        Object colWidth = property.get(COLWIDTH_KEY);
        int designatedColWidth = colWidth instanceof Integer? ((Integer) colWidth).intValue() : 0;

        commentRow.getSheet().setColumnWidth(0, calcColumnWidth(maxLengthStr.orElse(""),designatedColWidth));
        return strb;
    }
    /**
     * Joins the tips with CRLF, removes the final separator, and returns the line count. The list
     * always holds at least the two fixed lines, so the delete never runs on an empty builder.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Writes the workbook to a temporary .xlsx, disposes the workbook's own streaming temp files,
     * then reads the file back to upload it as fileName plus ".xlsx"; wb must not be written again
     * after this call. The streams are closed and the temporary file deleted in finally whether or
     * not the upload succeeds, and an IOException becomes an unchecked RuntimeException.
     */
    public String flush(SXSSFWorkbook wb, MainEntityType listEntityType, String fileName) {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;

        try {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            wb.write(fos);
            wb.dispose();
            fis = new FileInputStream(temp);
            return this.upload(listEntityType, fileName + ".xlsx", fis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                FileSecurityUtil.safeClose(fos);
            }

            if (fis != null) {
                FileSecurityUtil.safeClose(fis);
            }

            if (temp != null) {
                FileSecurityUtil.safeDeleteFile(temp);
            }

        }
    }

    /**
     * Stores the stream through the attachment file service under a per-account, per-day, per-app
     * path and returns the full download URL.
     */
    public String upload(MainEntityType listEntityType, String fileName, InputStream in) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        // Names longer than 50 characters are cut before the extension, which is kept: a
        // 60-character name ending ".xlsx" loses 10 characters, keeping the first 45 plus ".xlsx".
        // 46 is the character code of '.', so the name must contain a dot, or substring(-1)
        // throws.
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf(46);
            String suffix = fileName.substring(suffixIndex);
            fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }

        // The tag is the entity name plus a short random id, so each upload gets its own folder
        // and files with equal names are unlikely to collide.
        String path = this.getExportFileName(ctx.getAccountId(), listEntityType.getAppId(), listEntityType.getName() + Uuid8.generateShortUuid(), fileName);
        String url = service.upload(new FileItem(fileName, path, in));
        return UrlService.getAttachmentFullUrl(url);
    }

    /**
     * Builds "/account/yyyyMMdd/app/tag/file", dated with the server's current day in its default
     * time zone.
     */
    private String getExportFileName(String accountId, String appId, String tag, String filename) {
        String dateStr = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
        return String.format("/%s/%s/%s/%s/%s", accountId, dateStr, appId, tag, filename);
    }

}

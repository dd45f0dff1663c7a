package kd.bos.nocode.restapi.service.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.statistics.handler.AggregateStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.GroupStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.IsFilledStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.SpecialFieldValueGroupStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.TotalStatHandler;

/**
 * The statistic handlers by report type, and the report types each statistics panel shows:
 * text fields their groups, number fields sum, average, maximum and minimum, fields that are only
 * filled or blank (references, rich text, entries) those two groups, anything else the record count.
 */
public final class FieldStatisticsHandlerRegistry {
    private static final Map<ReportTypeEnum, FieldStatisticsHandler> HANDLERS = new EnumMap<>(ReportTypeEnum.class);
    private static final Map<StatPanelTypeEnum, List<ReportTypeEnum>> PANELS = new EnumMap<>(StatPanelTypeEnum.class);

    static {
        HANDLERS.put(ReportTypeEnum.GROUP, new GroupStatHandler());
        HANDLERS.put(ReportTypeEnum.SPECIAL_GROUP_VALUE, new SpecialFieldValueGroupStatHandler());
        HANDLERS.put(ReportTypeEnum.IS_FILLED, new IsFilledStatHandler());
        HANDLERS.put(ReportTypeEnum.TOTAL, new TotalStatHandler());
        for (ReportTypeEnum type : new ReportTypeEnum[]{ReportTypeEnum.SUM, ReportTypeEnum.AVG, ReportTypeEnum.MAX, ReportTypeEnum.MIN}) {
            HANDLERS.put(type, new AggregateStatHandler(type));
        }
        PANELS.put(StatPanelTypeEnum.TEXT, Collections.singletonList(ReportTypeEnum.GROUP));
        PANELS.put(StatPanelTypeEnum.DECIMAL, Arrays.asList(ReportTypeEnum.SUM, ReportTypeEnum.AVG, ReportTypeEnum.MAX, ReportTypeEnum.MIN));
        PANELS.put(StatPanelTypeEnum.FILLED, Collections.singletonList(ReportTypeEnum.IS_FILLED));
        PANELS.put(StatPanelTypeEnum.TOTAL, Collections.singletonList(ReportTypeEnum.TOTAL));
    }

    private FieldStatisticsHandlerRegistry() {
    }

    /** The handler of the report type, or null when none gives it (SUMMARY and AGG are parts of other answers). */
    public static FieldStatisticsHandler getHandler(ReportTypeEnum type) {
        return HANDLERS.get(type);
    }

    /** The handlers of the panel, in the order their answers are shown. */
    public static List<FieldStatisticsHandler> getHandler(StatPanelTypeEnum panelType) {
        List<FieldStatisticsHandler> handlers = new ArrayList<>();
        PANELS.getOrDefault(panelType, Collections.emptyList()).forEach(t -> handlers.add(HANDLERS.get(t)));
        return handlers;
    }
}

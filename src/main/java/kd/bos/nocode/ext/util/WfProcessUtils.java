package kd.bos.nocode.ext.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.utils.URLCodecUtils;

/**
 * Texts of workflow expressions and tasks.
 */
public final class WfProcessUtils {
    /** A run of URL-encoded bytes: the workflow designer writes option values of combos that way. */
    private static final Pattern ENCODED = Pattern.compile("(%[0-9a-fA-F]{2})+");

    private WfProcessUtils() {
    }

    /** The text with the URL-encoded option values of combos, users and radios decoded. */
    public static String replaceWfSpecialCombo(String text) {
        return replaceWfSpecialCombo(text, false);
    }

    /** As {@link #replaceWfSpecialCombo(String)}; inJson escapes the decoded values for a JSON text. */
    public static String replaceWfSpecialCombo(String text, boolean inJson) {
        if (text == null) {
            return null;
        }
        Matcher m = ENCODED.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String decoded = URLCodecUtils.decode(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(inJson ? StringEscapeUtils.escapeJson(decoded) : decoded));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The text without the captions the designer keeps after a variable ("${model.f}@@标题"). */
    public static String removeVarSuffix(String text) {
        return text == null ? null : text.replaceAll("@@[^\"'}]*", "");
    }

    /** What a to-handle task of the category asks: an audit, a fill-in or a plain task. */
    public static String getToHandleTaskTypeDesc(String category) {
        if ("AuditTask".equalsIgnoreCase(category)) {
            return ResManager.loadKDString("审批任务", "WfProcessUtils_0", "bos-nocode-service");
        }
        if ("FillTask".equalsIgnoreCase(category)) {
            return ResManager.loadKDString("填写任务", "WfProcessUtils_1", "bos-nocode-service");
        }
        return ResManager.loadKDString("任务", "WfProcessUtils_2", "bos-nocode-service");
    }
}

package kd.bos.nocode.restapi.constant;

/**
 * The kinds of cards on a custom page: entries to apps, forms and operations, form lists, statistics and the
 * workflow cards (statistics, my to-do tasks, my requests).
 */
public enum CardTypeEnum {
    APP_ENTRY, FORM_ENTRY, OPERATION_ENTRY, FORM_LIST, STATISTICS, WF_STATISTICS, WF_MY_HANDLE, WF_MY_LAUNCH
}

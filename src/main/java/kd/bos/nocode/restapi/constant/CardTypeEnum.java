package kd.bos.nocode.restapi.constant;

/**
 * The kinds of cards on a custom page: entries to apps, forms and operations, form lists, statistics and the
 * workflow cards (statistics, my to-do tasks, my requests). Each has the size limits of its place in the
 * layout grid (12 columns wide): least and most width, least height.
 */
public enum CardTypeEnum {
    APP_ENTRY(3, 12, 2), FORM_ENTRY(3, 12, 2), OPERATION_ENTRY(3, 12, 2), FORM_LIST(4, 12, 4), STATISTICS(3, 12, 3),
    WF_STATISTICS(3, 12, 3), WF_MY_HANDLE(4, 12, 4), WF_MY_LAUNCH(4, 12, 4);

    private final int minW;
    private final int maxW;
    private final int minH;

    CardTypeEnum(int minW, int maxW, int minH) {
        this.minW = minW;
        this.maxW = maxW;
        this.minH = minH;
    }

    public int getMinW() {
        return minW;
    }

    public int getMaxW() {
        return maxW;
    }

    public int getMinH() {
        return minH;
    }
}

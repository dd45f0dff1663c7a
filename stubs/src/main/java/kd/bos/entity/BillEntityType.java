/* Stand-in for the hosting platform: the type of a bill (a user form's records). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}

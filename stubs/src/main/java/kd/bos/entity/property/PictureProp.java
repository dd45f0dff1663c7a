/* Stand-in for the hosting platform: a picture field; its value is the pictures' paths. */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        setPropertyType(String.class);
    }
}

/* Stand-in for the hosting platform: a picture field; its value is the picture's path. */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        setPropertyType(String.class);
    }
}

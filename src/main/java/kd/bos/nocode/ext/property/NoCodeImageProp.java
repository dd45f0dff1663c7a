package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * An image field of a no-code form: the images' paths.
 */
@PropInfo(name = "图片")
public class NoCodeImageProp extends TextProp implements NoCodeProp {
}

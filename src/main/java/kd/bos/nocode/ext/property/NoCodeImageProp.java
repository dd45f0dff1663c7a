package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * An image field of a no-code form: the images' paths.
 */
public class NoCodeImageProp extends TextProp implements NoCodeProp {
}

/* Stand-in for the hosting platform: a control of a form's layout. */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
    public int getIndex() {
        Object index = get("Index");
        return index == null ? 0 : Integer.parseInt(index.toString());
    }
}

/* Stand-in for the hosting platform: an app's deployable metadata: its designs, each as text. */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;

public class DeployAppMetadata {
    private List<AbstractDesignMeta> designMetas = new ArrayList<>();

    /** What DcxmlSerializer reads this metadata as. */
    public static Class<?> getDCBinder() {
        return DeployAppMetadata.class;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }

    public void setDesignMetas(List<AbstractDesignMeta> designMetas) {
        this.designMetas = designMetas;
    }
}

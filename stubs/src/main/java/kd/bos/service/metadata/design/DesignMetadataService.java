/* Stand-in for the hosting platform: the designer's metadata service. */
package kd.bos.service.metadata.design;

public interface DesignMetadataService {
    /** The JSON of a model type's domain model (the designer's palette). */
    String getDomainModel(String modelType);
}

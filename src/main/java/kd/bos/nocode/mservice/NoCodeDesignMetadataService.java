package kd.bos.nocode.mservice;

/**
 * The no-code form designer's palette.
 */
public interface NoCodeDesignMetadataService {
    /** The palette JSON of the model type for a form, with the forms of its app as business content. */
    String getNoCodeDomainModel(String modelType, String targetFormId);

    /** As {@link #getNoCodeDomainModel}, without reading the fields of those forms. */
    String getNoCodeDomainModelSimple(String modelType, String targetFormId);
}

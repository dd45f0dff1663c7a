package kd.bos.nocode.restapi.api.result;

/**
 * Where the import template of a form can be downloaded.
 */
public class RestApiLoadTemplateResult {

    private String templateUrl;

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}

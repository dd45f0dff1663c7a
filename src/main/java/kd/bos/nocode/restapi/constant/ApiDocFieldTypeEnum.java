/*
 * Names of the nocode field kinds used for API documentation fields.
 */
package kd.bos.nocode.restapi.constant;

public enum ApiDocFieldTypeEnum {
    nocodegraphicdisplayfield, nocodetextfield, nocodeentryfield
}

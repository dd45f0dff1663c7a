package kd.bos.nocode.express;

/**
 * An expression context on one record of a form: ${model.x} reads its fields.
 */
public interface NoCodeExpBillCtx extends NoCodeExpCtx {
    String getEntityNumber();

    Object getPkId();
}

/*
 * Handles text fields, turning the CS, BG and NC codes into QFilter like clauses with the matching
 * hint.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QFilter;

public class TextPropParserStrategy extends AbstractPropParserStrategy {

    private final LikeHint likeHint = LikeHint.CONTAINS;
    private final NotLikeHint notLikeHint = NotLikeHint.NOT_CONTAINS;

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // Encrypted fields are compared with = against the value, whatever the operator.
        if (PrivacyCenterUtils.isEncryptField(property)) return new QFilter(field, "=", value);

        // Desensitized fields skip the like handling below and go to defaultParse.
        if (PrivacyCenterUtils.isDesensitizeField(property, Lang.get().toString(), "LIST")) return null;

        if (NC.equalsIgnoreCase(op)) {
            // Rows whose value is null also pass, as not like does not match them.
            return new QFilter(field, "not like", value, notLikeHint).or(QFilter.isNull(field));
        }

        if ("BG".equalsIgnoreCase(op)) {
            // BG matches values that begin with the text.
            return new QFilter(field, "like", value + "%");
        }

        if (CS.equalsIgnoreCase(op)) {
            return new QFilter(field, "like", value, likeHint);
        }

        // EQ, NQ and the other codes go to defaultParse.
        return null;
    }
}

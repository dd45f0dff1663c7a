package kd.bos.nocode.restapi.validator;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Checks beans against their javax.validation constraints (Hibernate Validator; messages are
 * taken as written, without expression language).
 */
public final class BeanValidator {
    private static final Validator VALIDATOR = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator();

    private BeanValidator() {
    }

    /** The constraints the bean breaks; empty when none. */
    public static <T> Set<ConstraintViolation<T>> validate(T bean) {
        return VALIDATOR.validate(bean);
    }
}

/*
 * Adapts JSR-303 Bean Validation to the IValidator contract for one property of a bean class.
 * validate passes the value to validateConstraints, which gets a validator from
 * getValidatorFactory and checks the value against the constraints declared on that property, with
 * no bean instance needed. No violations gives OK. A @NotEmpty, @NotNull or @NotBlank violation
 * gives CANCEL with its message. Any other violation gives ERROR. Both protected methods can be
 * overridden to change the factory or the check.
 */
package org.eclipse.core.databinding.validation;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ValidatorFactory;
import javax.validation.constraints.NotNull;
import javax.validation.metadata.ConstraintDescriptor;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.core.databinding.validation.internal.Activator;
import org.eclipse.core.runtime.IStatus;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link IValidator} implementation that uses JSR-303 Bean Validation.
 *
 */
public class BeanValidator implements IValidator {

	private static final Logger logger
			= LoggerFactory.getLogger("at.patronis.validation");
	
    /**
     * Both fields are set once and passed unchanged to validateValue on every call.
     */
    private final Class beanType;
    private final String propertyName;

    public BeanValidator(Class beanType, String propertyName) {
        this.beanType = beanType;
        this.propertyName = propertyName;
    }

    @Override
    public IStatus validate(Object value) {
        if (logger.isTraceEnabled()) {
        	logger.trace(MessageFormat.format("validating property [{0}] with value [{1}] ...", propertyName, value));
        }
        Set<ConstraintViolation> violations = validateConstraints(value);

        if (CollectionUtils.isEmpty(violations)) {
        	if (logger.isTraceEnabled()) {
        		logger.trace("... no violations found, returning ValidationStatus.OK");
        	}
            return ValidationStatus.ok();
        }

        if (logger.isTraceEnabled()) {
        	logger.trace("... found {} violation{}: {}", new Object[] {violations.size(), violations.size() == 1 ? "" : "s", Arrays.toString(violations.toArray())});
        }
        
        // If several violations match, the first one the set's iterator yields wins.
        ConstraintViolation required = null;
        for (ConstraintViolation violation : violations) {
            if (isNullOrEmptyAnnotationPresent(violation.getConstraintDescriptor())) {
                required = violation;
                break;
            }
        }
        
        // Required-style violations take precedence: a value breaking both @NotNull and another
        // constraint yields CANCEL with the @NotNull message, not ERROR.
        if (required != null) {
        	if (logger.isTraceEnabled()) {
        		logger.trace("... violation is annotated with @NotEmpty or @NotNull, returning ValidationStatus.CANCEL");
        	}
        	return ValidationStatus.cancel(required.getMessage());
        }
        
    	if (logger.isTraceEnabled()) {
    		logger.trace("... finished with violations, returning ValidationStatus.ERROR");
    	}
        // Only the first violation from the set's iterator supplies the message; the rest are left
        // out of the status.
        return ValidationStatus.error(violations.iterator().next().getMessage());
    }

    /**
     * Compares exact annotation types, so composed constraints that wrap these annotations do not
     * match.
     */
    private boolean isNullOrEmptyAnnotationPresent(ConstraintDescriptor descriptor) {
        if (NotEmpty.class.equals(descriptor.getAnnotation().annotationType())) {
            return true;
        }
        if (NotNull.class.equals(descriptor.getAnnotation().annotationType())) {
            return true;
        }
        if (NotBlank.class.equals(descriptor.getAnnotation().annotationType())) {
            return true;
        }
        return false;
    }

    protected Set<ConstraintViolation> validateConstraints(Object value) {
        // A validator is obtained from the factory on every call rather than held in a field.
        return getValidatorFactory().getValidator().validateValue(beanType, propertyName, value);
    }

    protected ValidatorFactory getValidatorFactory() {
        return Activator.getValidatorFactory();
    }
}

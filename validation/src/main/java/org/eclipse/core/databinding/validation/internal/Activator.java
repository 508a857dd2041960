package org.eclipse.core.databinding.validation.internal;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

/**
 * Holds this part's JSR-303 validator factory: the default one (Hibernate Validator as the
 * provider), built on first use and the same one handed out each time.
 */
public class Activator {

    private static ValidatorFactory validatorFactory;

    public static synchronized ValidatorFactory getValidatorFactory() {
        if (validatorFactory == null) {
            validatorFactory = Validation.buildDefaultValidatorFactory();
        }
        return validatorFactory;
    }
}

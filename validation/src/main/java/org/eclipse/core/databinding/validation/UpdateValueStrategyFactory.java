package org.eclipse.core.databinding.validation;

import org.eclipse.core.databinding.UpdateValueStrategy;

/**
 * Static helpers only; each call builds a fresh strategy and a fresh BeanValidator.
 */
public class UpdateValueStrategyFactory {

    /**
     * Convenience method that creates a default {@link UpdateValueStrategy} with a
     * {@link BeanValidator} for the given arguments as after-convert validator.
     *
     * @param beanType Class of the bean that will be validated.
     * @param propertyName Name of the property that will be validated.
     * @return configured {@link UpdateValueStrategy}
     */
    public static UpdateValueStrategy create(Class beanType, String propertyName) {
        final UpdateValueStrategy strategy = new UpdateValueStrategy();
        // Set after conversion, so the validator sees the converted model-side value, which
        // validateValue checks against the bean property type.
        strategy.setAfterConvertValidator(new BeanValidator(beanType, propertyName));
        return strategy;
    }

    /**
     * Convenience method that creates an {@link UpdateValueStrategy} with the given
     * arguments and a {@link BeanValidator} as after-convert validator.
     *
     * @param beanType Class of the bean that will be validated.
     * @param propertyName Name of the property that will be validated.
     * @param provideDefaults passed on to the {@link UpdateValueStrategy} constructor.
     * @param updatePolicy one of the <code>POLICY_*</code> constants of {@link UpdateValueStrategy}.
     * @return configured {@link UpdateValueStrategy}.
     */
    public static UpdateValueStrategy create(Class beanType, String propertyName, boolean provideDefaults, int updatePolicy) {
        // Unlike the two-argument form, the caller picks the defaults flag and update policy; the
        // validator is attached the same way.
        final UpdateValueStrategy strategy = new UpdateValueStrategy(provideDefaults, updatePolicy);
        strategy.setAfterConvertValidator(new BeanValidator(beanType, propertyName));
        return strategy;
    }
}

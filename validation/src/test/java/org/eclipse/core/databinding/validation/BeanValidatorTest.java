/*
 * Tests BeanValidator, which checks one value against the constraints of one property of an
 * annotated bean, and the update strategies from UpdateValueStrategyFactory that bring that check
 * into a data binding. A violated required constraint is expected to give CANCEL, and other
 * violations ERROR. In a binding, a value that fails validation is expected to stay out of the
 * model.
 */
package org.eclipse.core.databinding.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

@SuppressWarnings({ "rawtypes", "unchecked" })
class BeanValidatorTest {
    // This realm always reports itself current, so bindings can run on the test thread without a
    // UI event loop.
    private static final Realm REALM = new Realm() {
        @Override
        public boolean isCurrent() {
            return true;
        }
    };

    private static void assertStatus(int severity, String message, IStatus status) {
        assertEquals(severity, status.getSeverity());
        assertEquals(message, status.getMessage());
    }

    // Reads the binding's current validation status from its observable value.
    private static IStatus statusOf(Binding binding) {
        return (IStatus) binding.getValidationStatus().getValue();
    }

    @Test
    void validateGivesOkCancelForRequiredAndErrorForOtherViolations() {
        assertTrue(new BeanValidator(Account.class, "age").validate(18).isOK());
        // Age 17 breaks @Min(18), a plain rule, so ERROR; null email breaks @NotNull and an empty
        // code breaks @NotEmpty, so both are CANCEL.
        assertStatus(IStatus.ERROR, "too young", new BeanValidator(Account.class, "age").validate(17));
        assertStatus(IStatus.CANCEL, "email required", new BeanValidator(Account.class, "email").validate(null));
        assertStatus(IStatus.CANCEL, "code required", new BeanValidator(Account.class, "code").validate(""));
    }

    @Test
    void requiredViolationWinsAndUnconstrainedPropertyIsOk() {
        // " " breaks both @NotBlank and @Size(min = 3), yet only the required message "name
        // required" is reported, as CANCEL.
        assertStatus(IStatus.CANCEL, "name required", new BeanValidator(Account.class, "name").validate(" "));
        // note has no constraints, so even null is OK.
        assertTrue(new BeanValidator(Account.class, "note").validate(null).isOK());
    }

    @Test
    void bindingKeepsInvalidValuesFromTheModel() {
        Realm.runWithDefault(REALM, () -> {
            WritableValue target = new WritableValue();
            WritableValue model = new WritableValue(30, Integer.class);
            // The factory strategy is used for target-to-model updates; model-to-target gets null,
            // the default strategy.
            Binding binding = new DataBindingContext().bindValue(target, model,
                    UpdateValueStrategyFactory.create(Account.class, "age"), null);
            // 17 fails validation, so the model keeps 30 until a valid 20 arrives.
            target.setValue(17);
            assertStatus(IStatus.ERROR, "too young", statusOf(binding));
            assertEquals(30, model.getValue());
            target.setValue(20);
            assertTrue(statusOf(binding).isOK());
            assertEquals(20, model.getValue());
        });
    }

    @Test
    void bindingFollowsTheCallersPolicy() {
        Realm.runWithDefault(REALM, () -> {
            WritableValue target = new WritableValue();
            WritableValue model = new WritableValue("old", String.class);
            Binding binding = new DataBindingContext().bindValue(target, model,
                    UpdateValueStrategyFactory.create(Account.class, "email", true, UpdateValueStrategy.POLICY_CONVERT), null);
            target.setValue(null);
            assertStatus(IStatus.CANCEL, "email required", statusOf(binding));
            target.setValue("a@b.c");
            assertTrue(statusOf(binding).isOK());
            assertEquals("old", model.getValue());
            binding.updateTargetToModel();
            assertEquals("a@b.c", model.getValue());
        });
    }
}

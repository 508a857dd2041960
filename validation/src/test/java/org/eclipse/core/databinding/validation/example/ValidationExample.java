package org.eclipse.core.databinding.validation.example;

import org.eclipse.core.databinding.validation.Account;
import org.eclipse.core.databinding.validation.BeanValidator;

/**
 * A short runnable example: a few values validated against the annotated Account bean, with the
 * statuses printed.
 */
public class ValidationExample {
    public static void main(String[] args) {
        Object[][] checks = { { "age", 30 }, { "age", 12 }, { "name", "" }, { "name", "Al" }, { "email", null } };
        for (Object[] check : checks) {
            String property = (String) check[0];
            System.out.println(property + " = " + check[1] + " -> "
                    + new BeanValidator(Account.class, property).validate(check[1]));
        }
    }
}

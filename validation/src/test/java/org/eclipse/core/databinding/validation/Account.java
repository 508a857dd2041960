package org.eclipse.core.databinding.validation;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * An annotated bean: required properties (name, email, code), a plain rule (age) and a property
 * with no constraints (note).
 */
public class Account {
    @NotBlank(message = "name required")
    @Size(min = 3, message = "name too short")
    private String name;

    @NotNull(message = "email required")
    private String email;

    @NotEmpty(message = "code required")
    private String code;

    @Min(value = 18, message = "too young")
    private int age;

    private String note;
}

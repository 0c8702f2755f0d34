/*
 * Holds a new password and its confirmation for Bean Validation. Each must be non-empty, and the
 * same pattern on both requires at least seven characters, with at least one letter or digit and
 * at least one of the listed symbols.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A DTO for resetting a user's password.
 */
public class ResetPasswordDTO implements Serializable {

    /**
     * Serialization version for this DTO; instances written under another value will not
     * deserialize.
     */
    private static final long serialVersionUID = 25L;

    /**
     * The user's password.
     */
    @NotEmpty(message = "E1304")
    @Pattern(regexp = "^.*(?=.{7,})(?=.*[a-zA-Z0-9])(?=.*[!()*,/:;<>?\\\\\\]\\[\\-_`{}~@#$%^&+=]).*$")
    private String password;

    /**
     * Confirm user's password.
     */
    @NotEmpty(message = "E1317")
    @Pattern(regexp = "^.*(?=.{7,})(?=.*[a-zA-Z0-9])(?=.*[!()*,/:;<>?\\\\\\]\\[\\-_`{}~@#$%^&+=]).*$")
    private String confirmPassword;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }
}

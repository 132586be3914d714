/*
 * Holds a BCertificateAliasAndPassword behind the IValueWrapper interface, and offers static
 * helpers that take the whole value, its alias or its password from any wrapper. Each helper
 * returns null when given a null wrapper or when the wrapper holds null. The alias and password
 * helpers also return null, and log a warning, when the wrapper reports a type other than
 * BCertificateAliasAndPassword.
 */
package com.tridium.cloudLink.util;

import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;

/**
 * Concrete IValueWrapper implementation for a BCertificateAliasAndPassword
 * value.
 *
 */
public class CertificateAliasAndPasswordWrapper implements IValueWrapper<BCertificateAliasAndPassword> {
    /*
     -----------------------------------------------------------------------
     * Constructors
     -----------------------------------------------------------------------
     */

    public CertificateAliasAndPasswordWrapper(BCertificateAliasAndPassword certAliasAndPass) {
        this.certAliasAndPass = certAliasAndPass;
    }

    /*
     -----------------------------------------------------------------------
     * Lifecycle and implementation methods
     -----------------------------------------------------------------------
     */

    @Override
    public BCertificateAliasAndPassword getValue() {
        return certAliasAndPass;
    }

    @Override
    public void setValue(BCertificateAliasAndPassword value) {
        // Replaces the held value with no check. A null here is accepted, and the static helpers
        // then return null for this wrapper.
        certAliasAndPass = value;
    }

    /**
     * The static helpers compare this fixed class token against a wrapper's reported type before
     * they cast its value.
     */
    @Override
    public Class<BCertificateAliasAndPassword> getType() {
        return BCertificateAliasAndPassword.class;
    }

    /*
     * Static Helpers
     */
    public static BCertificateAliasAndPassword getCertificateAliasAndPassword(IValueWrapper<?> wrapper) {

        if (wrapper == null) {
            log.fine("GetValue() called with null IValueWrapper<?>.");
            return null;
        }

        BCertificateAliasAndPassword value = (BCertificateAliasAndPassword) wrapper.getValue();

        return value == null ? null : value;
    }

    public static String getAlias(IValueWrapper<?> wrapper) {

        if (wrapper == null) {
            log.fine("GetAlias() called with null IValueWrapper<?>.");
            return null;
        }

        // The type is checked before the cast, so a wrapper of another type yields null and a
        // warning rather than a failed cast.
        if (wrapper.getType() != BCertificateAliasAndPassword.class) {
            // The supplier lambda builds the message only if WARNING is loggable.
            log.warning(() -> String.format("Invalid cast of IValueWrapper<%s> to IValueWrapper<BCertificateAliasAndPassword>.", wrapper.getType().getName()));
            return null;
        }

        BCertificateAliasAndPassword value = (BCertificateAliasAndPassword) wrapper.getValue();

        // A wrapper that holds null yields null here instead of a call on a null value.
        return value == null ? null : value.getAlias();
    }

    public static BPassword getPassword(IValueWrapper<?> wrapper) {

        if (wrapper == null) {
            log.fine("GetPassword() called with null IValueWrapper<?>.");
            return null;
        }

        if (wrapper.getType() != BCertificateAliasAndPassword.class) {
            log.warning(() -> String.format("Invalid cast of IValueWrapper<%s> to IValueWrapper<BCertificateAliasAndPassword>.", wrapper.getType()));
            return null;
        }

        BCertificateAliasAndPassword value = (BCertificateAliasAndPassword) wrapper.getValue();

        // As with the alias, a wrapper that holds null gives a null password.
        return value == null ? null : value.getPassword();
    }

    /*
     -----------------------------------------------------------------------
     * Members
     -----------------------------------------------------------------------
     */
    BCertificateAliasAndPassword certAliasAndPass;

    /*
     -----------------------------------------------------------------------
     * Constants
     -----------------------------------------------------------------------
     */

    static final Logger log = Logger.getLogger("cloudLink.util");

}

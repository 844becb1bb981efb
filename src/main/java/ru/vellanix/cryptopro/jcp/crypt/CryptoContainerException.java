/*
 * Checked exception that carries only a message, used for key container errors.
 */
package ru.vellanix.cryptopro.jcp.crypt;

/**
 * Ошибка работы с контейнером ключей.
 */
public class CryptoContainerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoContainerException(String message) {
        super(message);
    }
}

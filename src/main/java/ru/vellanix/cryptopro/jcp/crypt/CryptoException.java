package ru.vellanix.cryptopro.jcp.crypt;

/**
 * Ошибка шифрования, расшифровки или проверки формата сообщения.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    /**
     * With only a cause, getMessage returns the cause's toString().
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }
}

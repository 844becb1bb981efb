/*
 * Immutable pair of an integer status code and its message text, both set by the constructor.
 */
package ru.vellanix.cryptopro.jcp.sign;

/**
 * Статус проверки сообщения: код и текст.
 */
public class DesStatus {

    private final int code;

    private final String message;

    public DesStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

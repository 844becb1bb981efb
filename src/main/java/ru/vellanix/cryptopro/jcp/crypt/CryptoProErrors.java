/*
 * Russian messages for key or certificate store errors: a missing file, a read failure and a
 * keystore load failure, each read through getMessage.
 */
package ru.vellanix.cryptopro.jcp.crypt;

/**
 * Сообщения об ошибках работы с контейнером ключей.
 */
public enum CryptoProErrors {
    FILE_NOT_FOUND_EXCEPTION("Не найден файл хранилища ключей или сертификатов."),
    FILE_READ_EXCEPTION("Ошибка чтения хранилища ключей или сертификатов."),
    LOAD_KEYSSTORE_EXCEPTION("Не удалось загрузить хранилище ключей.");

    private final String message;

    CryptoProErrors(String meaning){
        this.message = meaning;
    }

    public String getMessage() {
        return message;
    }
}

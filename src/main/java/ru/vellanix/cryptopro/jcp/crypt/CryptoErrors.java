/*
 * Fixed set of Russian messages for decryption failures: one for a missing private key and, for
 * each XML Encryption element (EncryptedData, EncryptedKey, X509Certificate, CipherData,
 * CipherValue), one for a missing element and one for a repeated element, plus an empty-element
 * case for X509Certificate and CipherValue.
 */
package ru.vellanix.cryptopro.jcp.crypt;

/**
 * Сообщения об ошибках шифрования и проверки формата зашифрованного сообщения.
 */
public enum CryptoErrors {
    /**
     * Used when no private key is available to decrypt the message.
     */
    NO_KEY_ENCRYPTION_LOADED("Не найден закрытый ключ для расшифровки сообщения."),
    TAG_ENCRYPTED_DATA_MISSING("Сообщение не соответствует формату XML Encryption. Отсутствует элемент EncryptedData."),
    TAG_ENCRYPTED_DATA_TO_MANY("Сообщение не соответствует формату XML Encryption. Элемент EncryptedData встречается более одного раза."),
    TAG_ENCRYPTEDKEY_MISSING("Сообщение не соответствует формату XML Encryption. Отсутствует элемент EncryptedKey."),
    TAG_ENCRYPTEDKEY_TO_MANY("Сообщение не соответствует формату XML Encryption. Элемент EncryptedKey встречается более одного раза."),
    TAG_X509CERTIFICATE_MISSING("Сообщение не соответствует формату XML Encryption. Отсутствует элемент X509Certificate."),
    TAG_X509CERTIFICATE_TO_MANY("Сообщение не соответствует формату XML Encryption. Элемент X509Certificate встречается более одного раза."),
    TAG_X509CERTIFICATE_EMPTY("Сообщение не соответствует формату XML Encryption. Элемент X509Certificate пуст."),
    TAG_CIPHERDATA_MISSING("Сообщение не соответствует формату XML Encryption. Отсутствует элемент CipherData."),
    TAG_CIPHERDATA_TO_MANY("Сообщение не соответствует формату XML Encryption. Элемент CipherData встречается более одного раза."),
    TAG_CIPHERVALUE_MISSING("Сообщение не соответствует формату XML Encryption. Отсутствует элемент CipherValue."),
    TAG_CIPHERVALUE_TO_MANY("Сообщение не соответствует формату XML Encryption. Элемент CipherValue встречается более одного раза."),
    TAG_CIPHERVALUE_EMPTY("Сообщение не соответствует формату XML Encryption. Элемент CipherValue пуст.");

    /**
     * Text returned by getMessage, set once by the constructor from its meaning argument.
     */
    private final String message;

    CryptoErrors(String meaning){
        this.message = meaning;
    }

    public String getMessage() {
        return message;
    }
}

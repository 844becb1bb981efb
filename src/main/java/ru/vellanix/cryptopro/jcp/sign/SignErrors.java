/*
 * Lists signature-check outcomes, each holding the message text shown to the user.
 */
package ru.vellanix.cryptopro.jcp.sign;

public enum SignErrors {
    /**
     * The first two constants serve as text fragments that later constants append to their own
     * messages. This works because enum constants are created in declaration order, so both
     * already exist when the later constructors run.
     */
    CONTACT_DEVELOPER(" Обратитесь к разработчику программного обеспечения, на котором осуществлялось шифрование данных."),
    MESS_TO_REPORT(" Сообщите следующую информацию:"),
    TAG_BINARYSECURITYTOKEN_MISSING("Сообщение не соответствует формату OASIS. Отсутствует элемент BinarySecurityToken." + CONTACT_DEVELOPER.getMessage()),
    TAG_X_509_EXCEPTION("Не удалось найти сертификат для проверки ЭП. Элемент BinarySecurityToken отсутствует или повреждён." + CONTACT_DEVELOPER.getMessage()),
    TAG_SIGNATURE_MISSING("Сообщение не соответствует формату OASIS. Отсутствует элемент Signature." + CONTACT_DEVELOPER.getMessage()),
    INVALID_SIGNATURE("ЭП недействительна." + CONTACT_DEVELOPER.getMessage()),
    /**
     * Only this outcome and the two fragments leave out the contact-developer suffix.
     */
    VALID_SIGNATURE("ЭП действительна"),
    CHECK_EXCEPTION("При проверке ЭП произошла неизвестная ошибка." + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage()),
    ATTR_ACTOR_IS_NULL("Неверный формат сообщения. Обнаружен пустое значение атрибута Actor." + CONTACT_DEVELOPER.getMessage());

    private final String message;

    SignErrors(String meaning){
        this.message = meaning;
    }

    public String getMessage() {
        return message;
    }
}

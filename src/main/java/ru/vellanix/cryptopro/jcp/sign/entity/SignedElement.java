package ru.vellanix.cryptopro.jcp.sign.entity;

import java.security.cert.X509Certificate;

/**
 * Подписанный элемент.
 */
public class SignedElement implements Comparable<SignedElement> {

    /**
     * URI элемента, который был подписан.
     * Соответствует значению атрибута wsu:Id подписываемого элемента XML.
     */
    private String uri;
    private String actor;


    /**
     * Статус подписи
     */
    private int status;
    /**
     * Сообщение об ошибке
     */
    private String message;

    /**
     * Кодированное представление подписи.
     */
    private String signature;

    /**
     * Текстовое представление сертификата
     */

    private String cert;

    /**
     * Свойства сертификата
     */
    private CertificateProperties certProperties;


    /**
     * certProperties is parsed from the certificate here. It stays null when no certificate is
     * given, independent of the cert text.
     */
    public SignedElement(String uri, String actor, int status, String message, String signature, String cert, X509Certificate certificate) {

        this.uri = uri;
        this.actor = actor;

        this.status = status;
        this.message = message;
        this.signature = signature;
        this.cert = cert;

         if(certificate!=null){
            this.certProperties = new CertificateProperties(certificate);
         }else{
             this.certProperties = null;
         }
    }


    /**
     * Возвращает идентификатор (URI) подписанного элемента
     *
     * @return Идентификатор (URI) подписанного элемента
     */
    public String getURI() {
        return uri;
    }

    /**
     * Возвращает код статуса обработки подписи
     *
     * @return Код статуса обработки подписи
     */
    public int getStatus() {
        return status;
    }

    /**
     * Возвращает сообщение об ошибке / положительный ответ
     *
     * @return Сообщение об ошибке / положительный ответ
     */
    public String getMessage() {
        return message;
    }

    /**
     * Получить кодированное представление подписи.
     *
     * @return подпись в кодированном представлении.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Получить свойства сертификата подписи.
     * @return Сертификат подписи
     */
    public CertificateProperties getCertProperties() {
        return certProperties;
    }


    public String getCert() {
        return cert;
    }


    /**
     * Возвращает Актор
     *
     * @return Актор
     */
    public String getActor() {
        return actor;
    }


    /**
     * Orders elements by URI using String ordering, so sorting groups signatures by their
     * identifiers.
     */
    @Override
    public int compareTo(SignedElement o) {
        return this.getURI().compareTo(o.getURI());
    }

    /**
     * Определяет по URI, является ли подпись подписью организации:
     * URI начинается с OGRN_ или REGNO_, либо часть после ELN_ имеет длину 12.
     * @return true, если подпись организации
     */
    public boolean isOrgSign() {

        boolean result = false;

        if(uri==null){
            return false;
        }

        // Removes every '#', so "#OGRN_1" and "OGRN_1" are treated the same.
        String tmp = uri.replaceAll("#","");

        if (tmp.startsWith("OGRN_") || tmp.startsWith("REGNO_")){
            result = true;
        } else if (tmp.contains("ELN_") && (tmp.substring(tmp.indexOf("ELN_")+4, tmp.length())).length() == 12) {
            result = true;
        }

        return result;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setCertProperties(CertificateProperties certProperties) {
        this.certProperties = certProperties;
    }
}

package ru.vellanix.cryptopro.jcp.sign.entity;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Сертификат подписи
 */
public class CertificateProperties {


    private final int version;                  // Версия
    private final String serialNumber; // Серийный номер
    private final Principal subject;            // Владелец (для кого выдан)
    private final Principal issuer;             // Кем выдан
    private final Date notBeforeDate;           // Действителен с
    private final Date notAfterDate;            // Действителен до
    private final String signatureAlgName;            // Алгоритм подписи


    /**
     * Copies every field eagerly, so the object no longer needs the certificate afterwards.
     * Subject and issuer are null when the certificate reports no DN.
     */
    public CertificateProperties(X509Certificate certificate) {


        this.version = certificate.getVersion();
        // The serial number is stored as lowercase hex with no leading zeros. For example, serial
        // 255 becomes "ff".
        this.serialNumber = certificate.getSerialNumber().toString(16);
        this.notBeforeDate = certificate.getNotBefore();
        this.notAfterDate = certificate.getNotAfter();
        this.signatureAlgName = certificate.getSigAlgName();

        // A null subject DN leaves subject null rather than an empty Principal, so callers must
        // null-check getSubjectDN().
        if(certificate.getSubjectDN()!=null) {

            String subjectDN = certificate.getSubjectDN().toString();
            this.subject = new Principal(subjectDN);
        } else {
            this.subject = null;
        }
        // The issuer is handled the same way as the subject: it is null when the certificate has
        // no issuer DN.
        if(certificate.getIssuerDN()!=null) {
            String issuerDN = certificate.getIssuerDN().toString();
            this.issuer = new Principal(issuerDN);
        } else {
            this.issuer = null;
        }

    }



    /* Values methods ================================================ */

    /**
     * Версия сертификата
     * @return Версия
     */
    public int getVersion() {
        return version;
    }

    /**
     * Номер сертификата
     * @return Номер сертификата
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Кто является владельцем сертификата
     * @return Владелец
     */
    public Principal getSubjectDN() {
        return subject;
    }

    /**
     * Кем выдан сертификат
     * @return Издатель
     */
    public Principal getIssuerDN() {
        return issuer;
    }

    /**
     * Дата действительности сертификата с
     * @return Дата, с
     */
    public Date getNotBeforeDate() {
        return notBeforeDate;
    }

    /**
     * Дата действительности сертификата по
     * @return Дата, по
     */
    public Date getNotAfterDate() {
        return notAfterDate;
    }


    /**
     * Тип алгоритма, используемый при подписи сертификата
     * @return Имя алгоритма подписи
     */
    public String getSignatoreAlgName() {
        return signatureAlgName;
    }
}

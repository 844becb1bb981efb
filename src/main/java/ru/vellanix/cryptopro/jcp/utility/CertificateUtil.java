/*
 * Turns the subject distinguished name of an X.509 certificate into a
 * DESCheckResult.Des.SubjectDetails. parseCertificateSubjectDN takes the subject DN string,
 * parseDN splits it into a type-to-value map, and the private getValue picks each field from that
 * map, falling back through alternative keys where two are given. Values under OID-style types
 * that arrive as '#'-prefixed hex are decoded through decodeASN1 before they land in the map. All
 * members are static and share no state besides the logger and the key constants.
 */
package ru.vellanix.cryptopro.jcp.utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vellanix.crypto.util.des.checkresult._1_0.DESCheckResult;
import ru.vellanix.cryptopro.jcp.sign.entity.Principal;

/**
 * Разбор свойств сертификата
 */

public class CertificateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(Principal.class);


    // ---------------------------------------------------            Константы               -----------------------------------------------------//


    // Все доступные константы CertificatDetails
    private static final String KEY_CN = "CN";
    private static final String KEY_ORGANIZATION = "O";
    private static final String KEY_LOCATION = "L";
    private static final String KEY_COUNTRY = "C";
    private static final String KEY_EMAIL = "E";
    /**
     * Dotted-number keys match parsed types only after parseDN has stripped the "OID." prefix, so
     * a type written as "OID.1.2.643.100.1" is stored under "1.2.643.100.1".
     */
    private static final String KEY_OGRN = "1.2.643.100.1";
    private static final String KEY_OGRNIP = "1.2.643.100.5"; //Для ИП
    private static final String KEY_INN = "1.2.643.3.131.1.1"; // 12 значный ИНН
    private static final String KEY_INN_LE = "1.2.643.100.4"; // для ЮЛ (10 знаков)
    private static final String KEY_NAME_PATR = "GIVENNAME";
    private static final String KEY_SURNAME = "SURNAME";
    private static final String KEY_TITLE = "T";
    private static final String KEY_STRUCTURE = "OU";


    /**
     * Two candidate keys for the SNILS field; parseCertificateSubjectDN asks for KEY_SNILS_1 first
     * and uses KEY_SNILS_2 only when the first has no value.
     */
    private static final String KEY_SNILS_1 = "2.5.4.5";
    private static final String KEY_SNILS_2 = "1.2.643.100.3";


    /**
     * Reads the certificates stored one after another in the given file, one per loop pass while
     * bytes remain, runs the subject parser on each and logs the certificate text at debug level.
     */
    public static void main(String[] args) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        BufferedInputStream in = new BufferedInputStream(new FileInputStream("/Users/mac/Downloads/414E3174B08CC0F8685763F0549971F064B2EDCD.cer"));
        Certificate cert;

        while (in.available() > 0) {
            cert = cf.generateCertificate(in);

            parseCertificateSubjectDN((X509Certificate) cert);


            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cert:\n===================\n" + cert.toString() + "\n");
            }
        }

        in.close();
    }


    /**
     * Fields whose key is absent from the DN stay null; a DN that LdapName cannot parse gives an
     * empty map and so a result with every field null.
     */
    public static DESCheckResult.Des.SubjectDetails parseCertificateSubjectDN(X509Certificate cert) {
        DESCheckResult.Des.SubjectDetails result = new DESCheckResult.Des.SubjectDetails();
        HashMap<String, String> map = parseDN(cert.getSubjectDN().toString());

        result.setCity(getValue(map, KEY_LOCATION));

        // Surname and given name are set only as a pair: a DN with SURNAME but no GIVENNAME leaves
        // both sn and gn unset.
        if (map.containsKey(KEY_SURNAME) && map.containsKey(KEY_NAME_PATR)) {
            result.setSn(getValue(map, KEY_SURNAME));
            result.setGn(getValue(map, KEY_NAME_PATR));
        }


        result.setCn(getValue(map, KEY_CN));
        result.setCountry(getValue(map, KEY_COUNTRY));
        result.setEmail(getValue(map, KEY_EMAIL));
        // Both INN forms are kept apart: the 12-digit one goes to inn and the 10-digit
        // legal-entity one to innLE.
        result.setInn(getValue(map, KEY_INN));
        result.setInnLE(getValue(map, KEY_INN_LE));
        // Takes the organisation number key and, only if it has no value, the individual
        // entrepreneur key, so a DN carrying both reports the first.
        result.setOgrn(getValue(map, KEY_OGRN, KEY_OGRNIP));
        result.setOrganization(getValue(map, KEY_ORGANIZATION));
        result.setSnils(getValue(map, KEY_SNILS_1, KEY_SNILS_2));
        result.setStructure(getValue(map, KEY_STRUCTURE));
        result.setTitile(getValue(map, KEY_TITLE));

        return result;
    }



    /**
     * Распознование данных из строки
     *
     * @param dnString строка с индентификационными данными
     * @return Коллекция, содержащая ключи и значения DN-строки
     */
    private static HashMap<String, String> parseDN(String dnString) {
        HashMap<String, String> map = new HashMap<String, String>();
        dnString = dnString.trim();
        List<Rdn> rdns;
        // LdapName parses the whole string, honouring escapes and quoting; a syntax error is
        // logged and the still empty map is returned.
        try {
            // Значение в кавычках может содержать запятые и знаки равенства, поэтому DN разбирается целиком
            rdns = new LdapName(dnString).getRdns();
        } catch (InvalidNameException e) {
            LOGGER.error("Не удалось разобрать DN '" + dnString + "'", e);
            return map;
        }
        // getRdns отдаёт RDN с конца строки, поэтому обходим их в обратном порядке
        ListIterator<Rdn> iterator = rdns.listIterator(rdns.size());
        // Walking from the end of the list yields RDNs in the order they appear in the string;
        // since map.put overwrites, a repeated type keeps its rightmost value, e.g. "OU=a, OU=b"
        // stores OU=b.
        while (iterator.hasPrevious()) {
            Rdn rdn = iterator.previous();

            // Multi-valued RDNs such as "CN=a+SN=b" are skipped entirely.
            if (rdn.size() == 1) {
                String key = rdn.getType();
                // A binary value is turned back into its '#'-prefixed hex form by escapeValue, the
                // form that the ASN.1 decoding below expects.
                String value = rdn.getValue() instanceof byte[] ? Rdn.escapeValue(rdn.getValue()) : rdn.getValue().toString().trim();

                if (key != null) {
                    key = key.trim();

                    // Only keys written with the OID. prefix lose the prefix and get their hex
                    // values decoded; other types keep a hex value as it is.
                    if (key.indexOf("OID.") != -1) {
                        key = key.replaceAll("OID.", "");

                        if (value.startsWith("#")) {
                            try {
                                value = decodeASN1(value);
                            } catch (IOException e) {
                                e.printStackTrace();
                                LOGGER.error("Не удалось декодировать атрибут '" + key + "' со значением '" + value + "' из формата ASN.1", e);
                            }
                        }
                    }
                }

                if (value != null) {
                    value = value.trim();
                }

                LOGGER.info("key=" + key + " | value=" + value);


                map.put(key, value);
            }

        }
        return map;
    }

    /**
     * Returns the value of the first key, in argument order, that maps to a non-null value, or
     * null when none does.
     */
    private static String getValue(HashMap<String, String> map, String... keys) {
        for (String key : keys) {
            if (map.get(key) != null) {
                return map.get(key);
            }
        }
        return null;
    }


    /**
     * Преобразует строку в кодировке ASN.1 (hex после символа '#') в ее текстовое представление.
     *
     * @param value строка в кодировке ASN.1
     * @return Текстовое представление строки в кодировке ASN.1
     * @throws IOException Возникает при ошибках доступа к потоку данных
     */
    private static String decodeASN1(String value) throws IOException {
        // Drops the leading '#' and reads the remaining hex digits as DER bytes; only the first
        // ASN.1 object is read, and it must be a string type for the cast to succeed.
        value = value.substring(1);
        byte[] data = DatatypeConverter.parseHexBinary(value);

        ASN1InputStream s = new ASN1InputStream(new ByteArrayInputStream(data));

        try {
            ASN1String str = (ASN1String) s.readObject();
            return str.getString();
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    LOGGER.error("Ошибка при закрытии ASN1InputStream", e);
                }
            }
        }
    }


}

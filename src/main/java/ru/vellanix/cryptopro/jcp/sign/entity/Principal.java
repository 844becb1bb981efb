package ru.vellanix.cryptopro.jcp.sign.entity;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Принципал
 * Является основным сущностным элементом содержимого сертификата
 */

public class Principal {

    private static final Logger LOGGER = LoggerFactory.getLogger(Principal.class);



    private static final String KEY_NAME = "CN";
    private static final String KEY_ORGANIZATION = "O";
    private static final String KEY_LOCATION = "L";
    private static final String KEY_COUNTRY = "C";
    private static final String KEY_EMAIL = "EMAILADDRESS";
    private static final String KEY_OGRN = "OGRN";
    private static final String KEY_INN = "INN";
    private static final String KEY_NAME_PATR = "G";
    private static final String KEY_SURNAME = "SN";
    private static final String KEY_ROLE = "T";



    private final String name;                  // общее имя (full name)
    private final String organization;          // Организация
    private final String location;              // локация
    private final String country;               // страна
    private final String email;                 // емейл
    private final String ogrn;
    private final String inn;
    private final String name_patr;
    private final String surname;
    private final String role;




    /**
     * Принимает строку С индентификационными данными
     * @param dn строка с индентификационными данными
     */
    public Principal(String dn) {
        // Every field is looked up by exact key in the parsed map. Any attribute absent from the
        // DN leaves its field null.
        HashMap<String, String> map = parseDN(dn);
        name = getValue(map, KEY_NAME);
        organization = getValue(map,KEY_ORGANIZATION);
        location = getValue(map,KEY_LOCATION);
        country = getValue(map,KEY_COUNTRY);
        email = getValue(map,KEY_EMAIL);
        ogrn = getValue(map,KEY_OGRN);
        inn = getValue(map,KEY_INN);
        name_patr = getValue(map,KEY_NAME_PATR);
        surname = getValue(map,KEY_SURNAME);
        role =  getValue(map,KEY_ROLE);
    }


    /**
     * Декодирует строку с идентификационными данными
     * @param dnString строка с идентификационными данными
     * @return Коллекция, содержащая ключи и значения DN-строки
     */
    private HashMap<String, String> parseDN(String dnString) {
        HashMap<String, String> map = new HashMap<String, String>();
        dnString = dnString.trim();
        List<Rdn> rdns;
        try {
            // Значение в кавычках может содержать запятые и знаки равенства, поэтому DN разбирается целиком
            rdns = new LdapName(dnString).getRdns();
        } catch (InvalidNameException e) {
            LOGGER.error("Не удалось разобрать DN '" + dnString + "'", e);
            return map;
        }
        // getRdns отдаёт RDN с конца строки, поэтому обходим их в обратном порядке
        ListIterator<Rdn> iterator = rdns.listIterator(rdns.size());
        while (iterator.hasPrevious()) {
            Rdn rdn = iterator.previous();

            // Only single-valued RDNs are kept; "CN=a+SN=b" is dropped.
            if(rdn.size()==1) {
                String key = rdn.getType().trim();
                String value = rdn.getValue() instanceof byte[] ? Rdn.escapeValue(rdn.getValue()) : rdn.getValue().toString().trim();
                LOGGER.info("key=" + key + " | value="+value);
                // If a key repeats, the later value replaces the earlier one.
                map.put(key, value);
            }

        }
        return map;
    }

    /**
     * Возвращает значение по ключу из строки идентификационных данных
     * @param map Коллекция, содержащая ключи и значения DN-строки
     * @param key Ключ
     * @return Значение
     */
    private String getValue(HashMap<String, String> map, String key) {
        // Returns null for a missing key. Callers get null, never an empty string.
        String result = null;
        if (map.get(key) != null) {
            result = map.get(key);
        }
        return result;
    }


    /* Values methods ============================================= */

    /**
     * Возвращает ФИО (общих имя) объекта
     * @return ФИО (общих имя)
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает наименовманеи организации
     * @return Наименование организации
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * Возвращает локацию
     * @return Локация
     */
    public String getLocation() {
        return location;
    }

    /**
     * Возвращает страну
     * @return Страна
     */
    public String getCountry() { return country; }

    /**
     * Возвращает email
     * @return email
     */
    public String getEmail() {
        return email;
    }

    public String getOgrn() {
        return ogrn;
    }
    public String getInn() {
        return inn;
    }

    public String getNamePatr() {
        return name_patr;
    }

    public String getSurname() {
        return surname;
    }

    public String getRole() {
        return role;
    }
}

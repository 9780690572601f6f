/*
 * Holds a successful school token reply as three parts: the user's profile, the student record
 * with school and business unit, and the account id. Each field is exposed only through a getter,
 * and each getter returns null for a part that was never filled.
 */
package com.ef.evc2015.newhouse.web;

import android.support.annotation.Keep;

/**
 * Response of obtaining NewHouse Token successfully
 */
@Keep
public class ObtainSchoolTokenResponse {

    User user;
    Student student;
    Account account;


    /**
     * A non-static inner class, so each instance is tied to an enclosing
     * ObtainSchoolTokenResponse; Student and Account are built the same way.
     */
    @Keep
    public class User {
        String id;
        String givenName;
        String familyName;
        String email;
        String countryCode;
        String locale;

        public String getId() {
            return id;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getEmail() {
            return email;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getLocale() {
            return locale;
        }
    }

    @Keep
    public class Student {
        String id;
        String schoolId;
        String businessUnit;

        public String getId() {
            return id;
        }

        public String getSchoolId() {
            return schoolId;
        }

        public String getBusinessUnit() {
            return businessUnit;
        }
    }

    @Keep
    public class Account {
        String id;

        public String getId() {
            return id;
        }
    }

    public Account getAccount() {
        return account;
    }

    public Student getStudent() {
        return student;
    }

    public User getUser() {
        return user;
    }
}

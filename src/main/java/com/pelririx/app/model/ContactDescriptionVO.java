/*
 * Carries two string-to-string maps of contacts, unregisteredContacts and contactsFromProvider;
 * both stay null until set, and the accessors pass the same map references in and out without
 * copying.
 */
package com.pelririx.app.model;

import java.util.Map;

public class ContactDescriptionVO {
    private Map<String,String> unregisteredContacts;
    private Map<String,String> contactsFromProvider;

    public Map<String, String> getUnregisteredContacts() {
        return unregisteredContacts;
    }

    public void setUnregisteredContacts(Map<String, String> unregisteredContacts) {
        this.unregisteredContacts = unregisteredContacts;
    }

    public Map<String, String> getContactsFromProvider() {
        return contactsFromProvider;
    }

    public void setContactsFromProvider(Map<String, String> contactsFromProvider) {
        this.contactsFromProvider = contactsFromProvider;
    }
}

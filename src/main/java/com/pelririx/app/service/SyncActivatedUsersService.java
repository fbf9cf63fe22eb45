/*
 * Syncs which contacts are active on the server into the local registered-contact table. After a
 * login, it sends an empty map, and every returned user not yet registered is saved with a name
 * from the unregistered-contact table. Otherwise, it gathers phone-book contacts that are not yet
 * in the unregistered table, sends them only if there are any, and saves every returned user with
 * a name from the phone book. After saving, both paths add a chat list row for each saved thread,
 * refresh ContactCache and then call syncUpdatedUserProfiles.
 */
package com.pelririx.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.dao.UnregisteredContactDao;
import com.pelririx.app.model.MobileContactVO;
import com.pelririx.app.model.RegisteredContactVO;
import com.pelririx.app.model.db.RegisteredContactDO;
import com.pelririx.app.model.db.UnregisterContactDO;
import com.pelririx.app.model.response.ActivatedUsersRes;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.profile.ChatListManager;
import com.pelririx.app.profile.ContactCache;
import com.pelririx.app.utils.ContactUtils;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncActivatedUsersService extends IntentService {


    private ServerApi apiManager;
    private RegisteredContactDao registeredContactDao;

    public SyncActivatedUsersService() {
        super("SyncActivatedUsersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("SyncActivatedUsersService", "SyncActivatedUsersService started", Logger.LogType.NORMAL);
        apiManager = ServerApi.getInstance(getApplicationContext());
        registeredContactDao = RegisteredContactDao.getInstance(getApplicationContext());
        // In the login branch this stays empty, so the server is asked with no contacts at all.
        Map<String, String> unregisterContacts = new HashMap<>();
        // Only the presence of the extra matters, not its value.
        if (intent.hasExtra("from_login")) {
            apiManager.syncActiveContacts(unregisterContacts, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    ActivatedUsersRes activatedUsersRes = JsonUtils.fromJson(response, ActivatedUsersRes.class);
                    UnregisteredContactDao unRegisteredContactDao = UnregisteredContactDao.getInstance(getApplicationContext());
                    // This local shadows the field of the same name; both come from
                    // RegisteredContactDao.getInstance.
                    RegisteredContactDao registeredContactDao = RegisteredContactDao.getInstance(getApplicationContext());
                    for (ActivatedUsersRes.ActiveContactDTO activeUser : activatedUsersRes.getActiveContacts()) {
                        // Users who are already registered are skipped, so a login sync never
                        // renames or re-saves an existing contact.
                        if (!registeredContactDao.isRegistered(activeUser.getUserId())) {
                            RegisteredContactDO registeredContactDO = new RegisteredContactDO();
                            registeredContactDO.setMobileNumber(activeUser.getUserId());
                            // The lookup key is the last 10 characters of the user id. For
                            // example, "+911234567890" gives "1234567890", so ids shorter than 10
                            // characters cannot be used.
                            UnregisterContactDO unregisterContactDO = unRegisteredContactDao.getUnregisteredContact(activeUser.getUserId().substring(activeUser.getUserId().length() - 10, activeUser.getUserId().length()));
                            // If there is no stored unregistered contact or it has no name, the
                            // full user id becomes the display name.
                            if (unregisterContactDO != null && unregisterContactDO.getName() != null) {
                                registeredContactDO.setName(unregisterContactDO.getName());
                            }
                            else {
                                registeredContactDO.setName(activeUser.getUserId());
                            }
                            registeredContactDO.setChatId(activeUser.getChatThreadId());
                            registeredContactDO.setBlocked(activeUser.isBlocked());
                            registeredContactDao.saveContact(registeredContactDO);
                            ChatListManager chatListManager = ChatListManager.getInstance(getApplicationContext());
                            // The thread gets a chat list row, if it has none, once the contact is
                            // saved as registered.
                            chatListManager.addChat(activeUser.getChatThreadId());
                        }
                    }
                    // The cache is refreshed after the loop, so it reflects all the contacts saved
                    // in this pass.
                    ContactCache.refresh(getApplicationContext(), registeredContactDao);
                    // Runs only after a successful response, so profile syncing follows the
                    // contact save.
                    apiManager.syncUpdatedUserProfiles();
                }

                @Override
                public void onError(BaseRes.Error error) {

                }
            });
        } else {
            // This map holds phone-book contacts that are not yet recorded as unregistered, keyed
            // by number.
            unregisterContacts = findUnregisteredContacts();
            // With nothing new to report, no request is made and neither saving nor profile
            // syncing happens.
            if (!unregisterContacts.isEmpty()) {
                apiManager.syncActiveContacts(unregisterContacts, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        ActivatedUsersRes activatedUsersRes = JsonUtils.fromJson(response, ActivatedUsersRes.class);
                        saveActivatedUsers(activatedUsersRes);
                        apiManager.syncUpdatedUserProfiles();
                    }

                    @Override
                    public void onError(BaseRes.Error error) {

                    }
                });

            }
        }
    }

    /**
     * Saves every returned user, with no isRegistered check, so an existing contact is passed to
     * saveContact again.
     */
    private void saveActivatedUsers(ActivatedUsersRes activatedUsersRes) {
        UnregisteredContactDao.getInstance(getApplicationContext());
        for (ActivatedUsersRes.ActiveContactDTO activeUser : activatedUsersRes.getActiveContacts()) {
            RegisteredContactDO registeredContactDO = new RegisteredContactDO();
            // Reads the whole phone book again for each returned user, mapping a number to a name.
            Map<String, String> contactMap = ContactUtils.getContacts(getApplicationContext());
            registeredContactDO.setMobileNumber(activeUser.getUserId());
            // The name is looked up by the last 10 characters of the user id. When the phone book
            // has no match, Map.get returns null and the name is saved as null.
            registeredContactDO.setName(contactMap.get(activeUser.getUserId().substring(activeUser.getUserId().length() - 10, activeUser.getUserId().length())));
            registeredContactDO.setChatId(activeUser.getChatThreadId());
            registeredContactDO.setBlocked(activeUser.isBlocked());
            registeredContactDao.saveContact(registeredContactDO);
            ChatListManager chatListManager = ChatListManager.getInstance(getApplicationContext());
            // Each saved contact's thread gets a chat list row if it has none, as in the login
            // branch.
            chatListManager.addChat(activeUser.getChatThreadId());
        }
        ContactCache.refresh(getApplicationContext(), registeredContactDao);

    }

    /**
     * Returns the phone-book contacts whose number is not yet in the unregistered-contact table,
     * as a map from number to name. An empty phone book gives an empty map.
     */
    private Map<String, String> findUnregisteredContacts() {
        UnregisteredContactDao unRegisteredContactDao = UnregisteredContactDao.getInstance(getApplicationContext());
        List<RegisteredContactVO> allRegisteredContacts = new ArrayList<>();
        // Registered contacts come from ContactCache, which is given the DAO to load them from.
        List<RegisteredContactDO> registeredContactDOs = ContactCache.getRegisteredContacts(getApplicationContext(), registeredContactDao);
        for (RegisteredContactDO registeredContactDO : registeredContactDOs) {
            RegisteredContactVO registeredContactVO = new RegisteredContactVO();
            registeredContactVO.setChatId(registeredContactDO.getChatId());
            registeredContactVO.setMobileNumber(registeredContactDO.getMobileNumber());
            registeredContactVO.setName(registeredContactDO.getName());
            registeredContactVO.setStatus(registeredContactDO.getStatus());
            allRegisteredContacts.add(registeredContactVO);
        }
        // Provider keys are used both as map keys and as numbers below, so a number that appears
        // twice in the phone book yields a single entry.
        Map<String, String> contactsFromProvider = ContactUtils.getContacts(getApplicationContext());
        List<MobileContactVO> mobileContactVOs = new ArrayList<>();
        for (Map.Entry<String, String> entry : contactsFromProvider.entrySet()) {
            // the match result is not used; every provider contact is collected below
            for (RegisteredContactVO registeredContactVO : allRegisteredContacts) {
                // The last-10-character cut needs every stored mobile number to be at least 10
                // characters long.
                if (registeredContactVO.getMobileNumber().substring(registeredContactVO.getMobileNumber().length() - 10, registeredContactVO.getMobileNumber().length()).equals(entry.getKey())) {
                }
            }
            MobileContactVO mobileContactVO = new MobileContactVO();
            mobileContactVO.setMobileNumber(entry.getKey());
            mobileContactVO.setName(entry.getValue());
            mobileContactVOs.add(mobileContactVO);
        }
        Map<String, String> unregisterContacts = new HashMap<>();
        for (MobileContactVO mobileContactVO : mobileContactVOs) {
            // Contacts already present in the unregistered table are left out, so only numbers not
            // seen before are sent to the server.
            if (!unRegisteredContactDao.isUnregistered(mobileContactVO.getMobileNumber())) {
                unregisterContacts.put(mobileContactVO.getMobileNumber(), mobileContactVO.getName());
            }
        }
        return unregisterContacts;
    }
}

/*
 * Manages the user's single stored profile, which holds a public and an anonymous name, status and
 * image link. replaceUserProfile clears the table and saves the given object. The two update
 * methods copy one half of the fields onto the existing row. getUserProfile treats the first
 * listed row as the profile.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.db.UserProfileDO;
import com.pelririx.app.utils.Logger;

import java.util.List;

public class UserProfileDao {
    private static UserProfileDao instance;
    private Context context;

    private UserProfileDao(Context context) {
        this.context = context;
    }

    public static UserProfileDao getInstance(Context context) {
        if (instance == null) {
            synchronized (UserProfileDao.class) {
                instance = new UserProfileDao(context);
            }
        }
        return instance;
    }

    /**
     * Deletes every row first, so afterwards the given object is the only stored profile.
     */
    public void replaceUserProfile(UserProfileDO userProfileDO) {
        UserProfileDO.deleteAll(UserProfileDO.class);

        userProfileDO.save();

        Logger.debug("userProfileDao", "Inserting update userprofile do " + userProfileDO.toString(), Logger.LogType.DAO);
    }

    /**
     * Copies only the anonymous fields, so the stored public ones are kept. With no stored
     * profile, the given object is saved whole, public fields included.
     */
    public void updateAnonymousProfile(UserProfileDO userProfileDO) {
        UserProfileDO _userProfileDO = getUserProfile();
        if (_userProfileDO != null) {
            _userProfileDO.setAnonymousImageLink(userProfileDO.getAnonymousImageLink());
            _userProfileDO.setAnonymousName(userProfileDO.getAnonymousName());
            _userProfileDO.setAnonymousStatus(userProfileDO.getAnonymousStatus());
            _userProfileDO.save();
        } else {
            userProfileDO.save();
        }
    }

    /**
     * Mirror of updateAnonymousProfile for the public fields; the anonymous ones keep their stored
     * values.
     */
    public void updatePublicProfile(UserProfileDO userProfileDO) {
        UserProfileDO _userProfileDO = getUserProfile();
        if (_userProfileDO != null) {
            _userProfileDO.setPublicImageLink(userProfileDO.getPublicImageLink());
            _userProfileDO.setPublicName(userProfileDO.getPublicName());
            _userProfileDO.setPublicStatus(userProfileDO.getPublicStatus());
            _userProfileDO.save();
        } else {
            userProfileDO.save();
        }
    }

    /**
     * Returns null when the table is empty.
     */
    public UserProfileDO getUserProfile() {
        List<UserProfileDO> userProfileDOS = UserProfileDO.listAll(UserProfileDO.class);

        return userProfileDOS.size() > 0 ? userProfileDOS.get(0) : null;
    }
}

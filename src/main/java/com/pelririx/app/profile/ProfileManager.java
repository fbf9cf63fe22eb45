/*
 * Keeps the user's two profiles, anonymous and public, in step between the server, a local
 * database and an in-memory copy, and updates user settings the same way. updateProfile uploads
 * the chosen photo file, then a sync method writes the new name, status and image link to the
 * local record and the in-memory copy before sending them to the server; failed steps are retried
 * with no callback. fetchProfile fills the in-memory copy from the database when a complete
 * profile is stored there, and otherwise from the server, which also refreshes the database and
 * the settings store. The in-memory list is read and written with the anonymous profile at index 0
 * and the public one at index 1. One shared instance from getInstance holds all this state.
 */
package com.pelririx.app.profile;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.pelririx.app.dao.UserProfileDao;
import com.pelririx.app.dao.UserSettingsStore;
import com.pelririx.app.model.ProfileType;
import com.pelririx.app.model.UserProfileVO;
import com.pelririx.app.model.db.UserProfileDO;
import com.pelririx.app.model.request.GetUserProfileByDeepLinkReq;
import com.pelririx.app.model.request.UpdateSettingReq;
import com.pelririx.app.model.request.UpdateUserProfileReq;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.GetUserProfileByDeepLinkRes;
import com.pelririx.app.model.response.UploadFileRes;
import com.pelririx.app.model.response.UserProfileRes;
import com.pelririx.app.network.NetworkRequestManager;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.URLFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileManager {

	private static String TAG = "ProfileManager";

	/**
	 * Set by a successful upload and cleared when the server update for that type succeeds; while
	 * set, updateProfile skips the upload.
	 */
	private UploadFileRes publicUploadResult;
	private UploadFileRes anonymousUploadResult;

	private boolean publicImageUploaded;
	private boolean anonymousImageUploaded;

	private boolean anonymousSynced = false;
	private boolean publicSynced = false;

	/**
	 * Failure counters per profile type, raised by both upload and server-update failures; a retry
	 * starts only while the counter is below 5, and this class never resets them, so the limit
	 * spans the instance's lifetime.
	 */
	private int publicRetryCount = 0;
	private int anonymousRetryCount = 0;

	private static ProfileManager instance;
	private DocumentUploadManager fileUploader;
	private ServerApi apiClient;
	private Context appContext;
	private UserProfileDao profileDao;
	/**
	 * Written by both sync methods, each filling its own half (image link, name, status) before
	 * passing the whole record to the DAO. It starts empty in the constructor and is not loaded
	 * from the database, so it holds only values set during this instance's life.
	 */
	private UserProfileDO profileRecord;

	/**
	 * The in-memory profile returned by getCachedProfiles: set to defaults at construction,
	 * replaced by fetchProfile, and patched by the sync methods and updateSettings.
	 */
	private UserProfileRes cachedProfiles;
	private NetworkRequestManager httpClient;

	private UserProfileVO lastPublicProfile;
	private UserProfileVO lastAnonymousProfile;

	private ProfileManager(Context context) {
		// The application context is kept rather than the given one, so the long-lived singleton
		// does not hold on to an Activity.
		this.appContext = context.getApplicationContext();
		this.fileUploader = new DocumentUploadManager(context);
		this.apiClient = ServerApi.getInstance(context);
		this.profileDao = UserProfileDao.getInstance(context);
		this.profileRecord = new UserProfileDO();
		this.httpClient = new NetworkRequestManager(context);

		// Runs last because it reads appContext, which must already be set.
		applyDefaultSettings();

	}

	/**
	 * Builds the instance only when none exists; later calls ignore their context and return the
	 * same object.
	 */
	public static ProfileManager getInstance(Context context) {
		if (instance == null) {
			synchronized(ProfileManager.class) {
				instance = new ProfileManager(context);
			}
		}
		return instance;
	}


	public void updateProfile(Map<ProfileType, UserProfileVO> profileMap, final ProfileType profileType, final ResponseCallback responseCallback) {

		// PUBLIC and ANONYMOUS follow the same steps, each with its own upload result, counter,
		// file path and sync method.
		if (profileType.equals(ProfileType.PUBLIC)) {

			// A stored upload result (kept until the update succeeds) is reused, so retries send
			// the same image file id without uploading the photo again.
			if (publicUploadResult != null) {
				syncPublicProfile(publicUploadResult, profileMap, responseCallback);
			} else {

				// The photo sent is whatever file path SessionPrefs holds for the public profile
				// at this moment.
				File profilePhotoFile = new File(SessionPrefs.getPublicProfileAbsolutePath(appContext));

				this.fileUploader.upload(profilePhotoFile, new ResponseCallback<UploadFileRes>() {
					@Override
					public void onSuccess(UploadFileRes response) {
						publicImageUploaded = true;
						publicUploadResult = response;
						// Retries pass a null callback, so a no-op callback is handed to the sync
						// method in its place.
						if (responseCallback != null) {
							syncPublicProfile(response, profileMap, responseCallback);
						}
						else {
							syncPublicProfile(response, profileMap, new ResponseCallback() {
								@Override
								public void onSuccess(Object o) {}

								@Override
								public void onError(BaseRes.Error errorResponse) {}
							});
						}
					}

					@Override
					public void onError(BaseRes.Error errorResponse) {
						// The caller hears only of the first failure, even if a later retry
						// succeeds; retries report to nobody.
						if (responseCallback != null) {
							responseCallback.onError(errorResponse);
						}
						// The counter is raised after the retry call returns. Failures seen at
						// counts 0 through 4 each start a retry; one seen at count 5 starts none.
						if (ProfileManager.this.publicRetryCount < 5) {
							ProfileManager.this.updateProfile(profileMap, ProfileType.PUBLIC, null);
						}
						ProfileManager.this.publicRetryCount++;
					}
				});
			}
		}

		if (profileType.equals(ProfileType.ANONYMOUS)) {

			if (anonymousUploadResult != null) {
				syncAnonymousProfile(anonymousUploadResult, profileMap, responseCallback);
			} else {
				this.fileUploader.upload(new File(SessionPrefs.getAnonymousProfileAbsolutePath(appContext)), new ResponseCallback<UploadFileRes>() {
					@Override
					public void onSuccess(UploadFileRes response) {
						anonymousImageUploaded = true;
						anonymousUploadResult = response;
						if (responseCallback != null) {
							syncAnonymousProfile(response, profileMap, responseCallback);
						}
						else {
							syncAnonymousProfile(response, profileMap, new ResponseCallback() {
								@Override
								public void onSuccess(Object o) {}

								@Override
								public void onError(BaseRes.Error errorResponse) {}
							});
						}
					}

					@Override
					public void onError(BaseRes.Error errorResponse) {
						if (responseCallback != null) {
							responseCallback.onError(errorResponse);
						}
						if (ProfileManager.this.anonymousRetryCount < 5) {
							ProfileManager.this.updateProfile(profileMap, ProfileType.ANONYMOUS, null);
						}
						ProfileManager.this.anonymousRetryCount++;
					}
				});
			}


		}
	}

	private void syncPublicProfile(final UploadFileRes uploadFileRes, final Map<ProfileType, UserProfileVO> profileMap, final ResponseCallback responseCallback) {
		// The map must hold an entry for PUBLIC; a missing one fails with a NullPointerException
		// at the first getter below.
		final UserProfileVO publicProfileVO = profileMap.get(ProfileType.PUBLIC);
		this.lastPublicProfile = publicProfileVO;

		UpdateUserProfileReq request = new UpdateUserProfileReq();
		UpdateUserProfileReq.UserProfile userProfile = new UpdateUserProfileReq.UserProfile();
		userProfile.setName(publicProfileVO.getName());
		userProfile.setStatus(publicProfileVO.getStatus());
		userProfile.setUser(publicProfileVO.getUser());
		userProfile.setType(publicProfileVO.getType().name());
		if (uploadFileRes != null) {
			// The link is built from the first uploaded file's id; with no upload result the link
			// is left unset here, in the local record and in the cached entry.
			userProfile.setProfileImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}
		request.setUserProfile(userProfile);

		if (uploadFileRes != null) {
			this.profileRecord.setPublicImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}
		this.profileRecord.setPublicName(publicProfileVO.getName());
		this.profileRecord.setPublicStatus(publicProfileVO.getStatus());
		// The local record is written before the server call, so it keeps the new values even if
		// the server update fails.
		this.profileDao.updatePublicProfile(this.profileRecord);

		UserProfileRes.UserProfile cachedProfile = new UserProfileRes.UserProfile();
		cachedProfile.setName(publicProfileVO.getName());
		cachedProfile.setStatus(publicProfileVO.getStatus());
		cachedProfile.setUser(publicProfileVO.getUser());
		cachedProfile.setType(publicProfileVO.getType().name());
		if (uploadFileRes != null) {
			cachedProfile.setProfileImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}
		// Index 1 holds the public profile; the entry is replaced only when the list already holds
		// both profiles, so a list of size 1 is left as it is.
		if (this.cachedProfiles != null && this.cachedProfiles.getUserProfiles() != null && this.cachedProfiles.getUserProfiles().size() >= 2) {
			this.cachedProfiles.getUserProfiles().set(1, cachedProfile);
		}


		this.apiClient.updateUserProfile(request, new ResponseCallback() {
			@Override
			public void onSuccess(Object response) {

				publicSynced = true;
				// The stored upload served the retries of this update; the next update uploads
				// the photo file as it is then.
				publicUploadResult = null;

				if (responseCallback != null) {
					responseCallback.onSuccess(response);
				}

				// The synced path and URI take the values read now, after the update succeeded; a
				// null value leaves its synced entry unchanged.
				if (SessionPrefs.getPublicProfileAbsolutePath(appContext.getApplicationContext()) != null) {
					SessionPrefs.setPublicProfileAbsolutePathSynced(appContext.getApplicationContext(), SessionPrefs.getPublicProfileAbsolutePath(appContext.getApplicationContext()));
				}

				if (SessionPrefs.getPublicUri(appContext.getApplicationContext()) != null) {
					SessionPrefs.setPublicUriSynced(appContext.getApplicationContext(), SessionPrefs.getPublicUri(appContext.getApplicationContext()));
				}

			}

			@Override
			public void onError(BaseRes.Error errorResponse) {

				if (responseCallback != null) {
					responseCallback.onError(errorResponse);
				}

				// Same retry rule as an upload failure and the same counter, so upload and update
				// failures together count toward the limit.
				if (ProfileManager.this.publicRetryCount < 5) {
					ProfileManager.this.updateProfile(profileMap, ProfileType.PUBLIC, null);
				}
				ProfileManager.this.publicRetryCount++;
			}
		});
	}

	private void syncAnonymousProfile(final UploadFileRes uploadFileRes, final Map<ProfileType, UserProfileVO> profileMap, final ResponseCallback responseCallback) {
		// The map must hold an entry for ANONYMOUS, or the first getter below throws a
		// NullPointerException.
		final UserProfileVO anonymousProfileVO = profileMap.get(ProfileType.ANONYMOUS);
		this.lastAnonymousProfile = anonymousProfileVO;

		UpdateUserProfileReq request = new UpdateUserProfileReq();
		UpdateUserProfileReq.UserProfile userProfile = new UpdateUserProfileReq.UserProfile();
		userProfile.setName(anonymousProfileVO.getName());
		userProfile.setStatus(anonymousProfileVO.getStatus());
		userProfile.setUser(anonymousProfileVO.getUser());
		userProfile.setType(anonymousProfileVO.getType().name());
		if (uploadFileRes != null) {
			userProfile.setProfileImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}
		request.setUserProfile(userProfile);

		if (uploadFileRes != null) {
			this.profileRecord.setAnonymousImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}
		this.profileRecord.setAnonymousName(anonymousProfileVO.getName());
		this.profileRecord.setAnonymousStatus(anonymousProfileVO.getStatus());
		this.profileDao.updateAnonymousProfile(this.profileRecord);

		UserProfileRes.UserProfile cachedProfile = new UserProfileRes.UserProfile();
		cachedProfile.setName(anonymousProfileVO.getName());
		cachedProfile.setStatus(anonymousProfileVO.getStatus());
		cachedProfile.setUser(anonymousProfileVO.getUser());
		cachedProfile.setType(anonymousProfileVO.getType().name());
		if (uploadFileRes != null) {
			cachedProfile.setProfileImageLink(AppUtils.getImageUrl(uploadFileRes.getUploadedFiles().get(0).getFileId()));
		}

		if (this.cachedProfiles != null && this.cachedProfiles.getUserProfiles() != null && this.cachedProfiles.getUserProfiles().size() >= 2) {
			// Index 0 holds the anonymous profile.
			this.cachedProfiles.getUserProfiles().set(0, cachedProfile);
		}

		this.apiClient.updateUserProfile(request, new ResponseCallback() {
			@Override
			public void onSuccess(Object response) {

				anonymousSynced = true;
				// As in the public flow, cleared so the next update uploads the photo file afresh.
				anonymousUploadResult = null;

				if (responseCallback != null) {
					responseCallback.onSuccess(response);
				}

				if (SessionPrefs.getAnonymousProfileAbsolutePath(appContext.getApplicationContext()) != null) {
					SessionPrefs.setAnonymousProfileAbsolutePathSynced(appContext.getApplicationContext(), SessionPrefs.getAnonymousProfileAbsolutePath(appContext.getApplicationContext()));
				}

				if (SessionPrefs.getAnonymousUri(appContext.getApplicationContext()) != null) {
					SessionPrefs.setAnonymousUriSynced(appContext.getApplicationContext(), SessionPrefs.getAnonymousUri(appContext.getApplicationContext()));
				}

			}

			@Override
			public void onError(BaseRes.Error errorResponse) {
				if (responseCallback != null) {
					responseCallback.onError(errorResponse);
				}
				if (ProfileManager.this.anonymousRetryCount < 5) {
					ProfileManager.this.updateProfile(profileMap, ProfileType.ANONYMOUS, null);
				}
				ProfileManager.this.anonymousRetryCount++;
			}
		});
	}

	/**
	 * Looks up a profile by an entity and value filter; responseCallback must be non-null, since
	 * both outcomes call it without a check.
	 */
	public void fetchProfileByDeepLink(String entity, String value, final ResponseCallback responseCallback) {

		GetUserProfileByDeepLinkReq request = new GetUserProfileByDeepLinkReq();
		GetUserProfileByDeepLinkReq.DeepLinkFilter deepLinkFilter = new GetUserProfileByDeepLinkReq.DeepLinkFilter();
		deepLinkFilter.setEntity(entity);
		deepLinkFilter.setValue(value);
		request.setDeepLinkFilter(deepLinkFilter);


		httpClient.requestWithEtag(
				Request.Method.POST,
				URLFactory.getURL(URLFactory.Request.GET_USER_PROFILE_DEEP_LINK),
				JsonUtils.toJson(request, GetUserProfileByDeepLinkReq.class),
				new NetworkRequestManager.ResponseListener<String>() {
					@Override
					public void onSuccess(String result) {

						GetUserProfileByDeepLinkRes response = JsonUtils.fromJson(result, GetUserProfileByDeepLinkRes.class);

						// The parsed response is passed on as is; neither the database nor the
						// in-memory profile is touched.
						responseCallback.onSuccess(response);

					}

					@Override
					public void onError(BaseRes.Error error) {
						responseCallback.onError(error);
					}
				},
				null);

	}

	/**
	 * When a complete profile is stored locally this returns without calling responseCallback, so
	 * callers on that path must read getCachedProfiles instead.
	 */
	public void fetchProfile(final ResponseCallback responseCallback) {

		try {
			if (hasCompleteProfile()) {
				// A complete profile is stored locally, so use it instead of asking the server.
				this.setCachedProfiles(buildProfileFromDatabase());
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The request body is an empty JSON object, "{}".
		JSONObject fetchProfileRequest = new JSONObject();

		httpClient.requestWithEtag(
				Request.Method.POST,
				URLFactory.getURL(URLFactory.Request.GET_USER_PROFILE),
				fetchProfileRequest.toString(),
				new NetworkRequestManager.ResponseListener<String>() {
					@Override
					public void onSuccess(String result) {

						UserProfileRes response = JsonUtils.fromJson(result, UserProfileRes.class);

						setCachedProfiles(response);

						try {
							// Index 0 and index 1 images are preloaded at 100 by 100; any error
							// here, such as a list with fewer than two profiles, is swallowed.
							Glide.with(appContext).load(AppUtils.getGlideUrl(response.getUserProfiles().get(0).getProfileImageLink(), 100, 100, appContext.getApplicationContext())).preload();
							Glide.with(appContext).load(AppUtils.getGlideUrl(response.getUserProfiles().get(1).getProfileImageLink(), 100, 100, appContext.getApplicationContext())).preload();
						} catch (Exception e) {
							// Preloading the profile images is optional.
						}


						// Expects at least one profile, since get(0) outside the try throws on an
						// empty list. When the server returns one profile, the public fields copy
						// that same entry.
						UserProfileDO userProfileDO = new UserProfileDO();
						userProfileDO.setAnonymousImageLink(response.getUserProfiles().get(0).getProfileImageLink());
						userProfileDO.setAnonymousName(response.getUserProfiles().get(0).getName());
						userProfileDO.setAnonymousStatus(response.getUserProfiles().get(0).getStatus());
						UserProfileRes.UserProfile publicProfile = response.getUserProfiles().size() > 1
								? response.getUserProfiles().get(1) : response.getUserProfiles().get(0);
						userProfileDO.setPublicImageLink(publicProfile.getProfileImageLink());
						userProfileDO.setPublicName(publicProfile.getName());
						userProfileDO.setPublicStatus(publicProfile.getStatus());

						// The stored record is replaced as a whole; profileRecord, used by the
						// sync methods, is not refreshed from it.
						profileDao.replaceUserProfile(userProfileDO);

						UserSettingsStore userSettingsDAO = UserSettingsStore.getInstance(appContext.getApplicationContext());

						// Settings are saved only when the response carries them; otherwise the
						// store keeps what it had.
						if (response.getUserSettings() != null) {
							userSettingsDAO.saveUserSettings(response.getUserSettings());
						}

						if (responseCallback != null) {
							responseCallback.onSuccess(response);
						}

					}

					@Override
					public void onError(BaseRes.Error error) {
						if (responseCallback != null) {
							responseCallback.onError(error);
						}
					}
				},
				null);

	}

	/**
	 * True only when a stored record exists with non-empty anonymous and public names and the
	 * settings store holds settings; statuses and image links are not checked. A record with a
	 * public name but an empty anonymous name gives false, so fetchProfile asks the server.
	 */
	private boolean hasCompleteProfile() throws Exception {
		UserProfileDO userProfileDO = this.profileDao.getUserProfile();

		UserSettingsStore userSettingsDAO = UserSettingsStore.getInstance(appContext.getApplicationContext());

		return userProfileDO != null && !TextUtils.isEmpty(userProfileDO.getAnonymousName()) && !TextUtils.isEmpty(userProfileDO.getPublicName()) && userSettingsDAO.getUserSettings() != null;
	}

	/**
	 * Only name, image link and status are set on each entry; user and type stay unset. A stored
	 * record must exist, as a null one throws at the first getter, which is why fetchProfile first
	 * checks hasCompleteProfile.
	 */
	public UserProfileRes buildProfileFromDatabase() {
		UserProfileRes userProfileRes = new UserProfileRes();

		UserProfileDO userProfileDO = this.profileDao.getUserProfile();

		List<UserProfileRes.UserProfile> userProfiles = new ArrayList<>();

		UserProfileRes.UserProfile anonymousUserProfile = new UserProfileRes.UserProfile();
		anonymousUserProfile.setName(userProfileDO.getAnonymousName());
		anonymousUserProfile.setProfileImageLink(userProfileDO.getAnonymousImageLink());
		anonymousUserProfile.setStatus(userProfileDO.getAnonymousStatus());
		userProfiles.add(anonymousUserProfile);

		UserProfileRes.UserProfile publicUserProfile = new UserProfileRes.UserProfile();
		publicUserProfile.setName(userProfileDO.getPublicName());
		publicUserProfile.setProfileImageLink(userProfileDO.getPublicImageLink());
		publicUserProfile.setStatus(userProfileDO.getPublicStatus());
		userProfiles.add(publicUserProfile);

		userProfileRes.setUserProfiles(userProfiles);

		UserSettingsStore userSettingsDAO = UserSettingsStore.getInstance(appContext.getApplicationContext());

		try {
			// With no stored settings the response's settings stay unset; store errors are printed
			// and ignored.
			if (userSettingsDAO.getUserSettings() != null) {
				userProfileRes.setUserSettings(userSettingsDAO.getUserSettings());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}


		return userProfileRes;
	}

	/**
	 * The in-memory profile and the local store are updated before the request, so both keep the
	 * new settings even if the server call fails. On success the callback receives the whole
	 * in-memory profile, not the server's reply.
	 */
	public void updateSettings(UserProfileRes.UserSettings userSettings, final ResponseCallback responseCallback) {
		// Needs cachedProfiles to be non-null, which the constructor ensures unless
		// setCachedProfiles was later given null.
		applyUserSettings(userSettings);

		UpdateSettingReq request = new UpdateSettingReq();
		request.setUserSettings(userSettings);

		UserSettingsStore userSettingsDAO = UserSettingsStore.getInstance(appContext.getApplicationContext());
		// A null userSettings still clears the in-memory settings above and is sent in the
		// request, but nothing is saved locally.
		if (userSettings != null) {
			userSettingsDAO.saveUserSettings(userSettings);
		}

		httpClient.requestWithEtag(
				Request.Method.POST,
				URLFactory.getURL(URLFactory.Request.UPDATE_USER_SETTINGS),
				JsonUtils.toJson(request, UpdateSettingReq.class),
				new NetworkRequestManager.ResponseListener<String>() {
					@Override
					public void onSuccess(String result) {
						if (responseCallback != null) {
							responseCallback.onSuccess(cachedProfiles);
						}
					}

					@Override
					public void onError(BaseRes.Error error) {
						if (responseCallback != null) {
							responseCallback.onError(error);
						}
					}
				},
				null);

	}

	/**
	 * Stores the given settings in the in-memory profile.
	 */
	private void applyUserSettings(UserProfileRes.UserSettings userSettings) {
		cachedProfiles.setUserSettings(userSettings);
	}

	/**
	 * Applies default settings to a new in-memory profile and saves them to the settings store
	 * when it holds none yet.
	 */
	private void applyDefaultSettings() {
		// This runs from the constructor, so each new instance, as after a process restart, sets
		// these defaults; settings already stored are kept. A later fetchProfile replaces this
		// in-memory profile completely.
		cachedProfiles = new UserProfileRes();
		// Defaults: posts go out as anonymous, and last-seen, public-post and status visibility
		// are open to everyone, stored as enum names.
		UserProfileRes.UserSettings userSettings = new UserProfileRes.UserSettings();
		userSettings.setDefaultPostProfileType(ProfileType.ANONYMOUS.toString());
		userSettings.setLastSeenVisibility(ProfileVisibility.EVERYONE.name());
		userSettings.setPublicPostVisibility(ProfileVisibility.EVERYONE.name());
		userSettings.setStatusVisibility(ProfileVisibility.EVERYONE.name());

		cachedProfiles.setUserSettings(userSettings);

		UserSettingsStore userSettingsDAO = UserSettingsStore.getInstance(appContext.getApplicationContext());
		// A store error is printed and construction continues with the defaults held only in
		// memory.
		try {
			if (cachedProfiles.getUserSettings() != null && userSettingsDAO.getUserSettings() == null) {
				userSettingsDAO.saveUserSettings(cachedProfiles.getUserSettings());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the live object, not a copy; changes made through it are seen by the sync methods
	 * and updateSettings.
	 */
	public UserProfileRes getCachedProfiles() {
		return cachedProfiles;
	}

	/**
	 * After a null is set, applyUserSettings throws and the sync methods skip their list update.
	 */
	public void setCachedProfiles(UserProfileRes profile) {
		cachedProfiles = profile;

	}

	/**
	 * Visibility choices, kept in the settings as their name() strings.
	 */
	public enum ProfileVisibility {
		EVERYONE,
		NOBODY,
		WITHIN_CONTACTS
	}
}

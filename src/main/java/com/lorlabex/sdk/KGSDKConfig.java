/*
 * Holds the app identifiers that KGSDK reads from its JSON configuration, one field per key
 * constant. Every field starts null and stays null unless initWithConfig finds the matching key.
 */
package com.lorlabex.sdk;

public class KGSDKConfig {
	/**
	 * These constants are the exact JSON key names read by KGSDK.initWithConfig, so changing one
	 * changes the expected configuration format.
	 */
	public static final String GOOGLE_CLIENT_ID_KEY = "googleClientId";
	public static final String VK_APP_ID = "vkAppId";
	public static final String GOOGLE_PLAY_IAP_BASE64_KEY = "googlePlayIAPBase64Key";
	public static final String GCM_SENDER_ID = "gcmSenderId";
	public static final String WECHAT_APP_ID = "wechatAppId";
	public static final String WECHAT_APP_SECRET = "wechatAppSecret";

	/** Google Plus oauth2 integration*/
	private String googleClientId = null;

	/** VK oauth2 integration*/
	private String vkAppId = null;

	/** for GooglePlay Payment*/
	private String googlePlayIAPBase64Key = null;

	/** for push android FCM*/
	private String gcmSenderId = null;

	/**
	 * Filled from the wechatAppId key, if present.
	 */
	private String wechatAppId = null;

	/**
	 * Filled from the wechatAppSecret key, if present; toString never prints its value.
	 */
	private String wechatAppSecret = null;

	public String getWechatAppId() {
		return wechatAppId;
	}

	public void setWechatAppId(String wechatAppId) {
		this.wechatAppId = wechatAppId;
	}

	public String getWechatAppSecret() {
		return wechatAppSecret;
	}

	public void setWechatAppSecret(String wechatAppSecret) {
		this.wechatAppSecret = wechatAppSecret;
	}

	public KGSDKConfig() {
		
	}
	
	public void setGoogleClientId(String googleClientId) {
		this.googleClientId = googleClientId;
	}
	public void setVkAppId(String vkAppId) {
		this.vkAppId = vkAppId;
	}
	public void setGooglePlayIAPBase64Key(String googlePlayIAPBase64Key) {
		this.googlePlayIAPBase64Key = googlePlayIAPBase64Key;
	}
	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	public String getGoogleClientId() {
		return googleClientId;
	}
	public String getVkAppId() {
		return vkAppId;
	}
	public String getGooglePlayIAPBase64Key() {
		return googlePlayIAPBase64Key;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	/**
	 * The secret field prints as null when unset and as *** otherwise, so the log still shows
	 * whether a secret was supplied; all other fields print as stored.
	 */
	@Override
	public String toString() {
		// the secret is masked since this string ends up in logs
		return "KGSDKConfig{" +
				"googleClientId='" + googleClientId + '\'' +
				", vkAppId='" + vkAppId + '\'' +
				", googlePlayIAPBase64Key='" + googlePlayIAPBase64Key + '\'' +
				", gcmSenderId='" + gcmSenderId + '\'' +
				", wechatAppId='" + wechatAppId + '\'' +
				", wechatAppSecret='" + (wechatAppSecret == null ? null : "***") + '\'' +
				'}';
	}
}

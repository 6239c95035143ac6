// Stand-in for the backend platform's YFSUILoginManager (outside code not served by any registry).
package com.pelmevel.yfs.ui.backend;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.ui.backend.util.UIApplication;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCPlatformData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs users of the platform data (User records of platform-data.xml) in to a new session.
 */
public class YFSUILoginManager {

	private static final YFSUILoginManager INSTANCE = new YFSUILoginManager();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static YFSUILoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Logs in the user of the UserId and Password parameters; without a UserId parameter, the
	 * trusted UserId request attribute (e.g. the guest user), or with single sign-on enabled the
	 * user the container authenticated. On failure only the request attribute ERROR_MESSAGE is set.
	 */
	public void Login(HttpServletRequest request, HttpServletResponse response) {
		String userId = request.getParameter("UserId");
		Map<String, String> user;
		if (userId != null) {
			user = getUser(userId, request.getParameter("Password"));
		} else {
			userId = (String) request.getAttribute("UserId");
			if (userId == null && "Y".equalsIgnoreCase(isSingleSignOnEnabled())) {
				userId = request.getRemoteUser();
			}
			user = YFCPlatformData.getRecord("User", "Loginid", userId);
		}
		if (user == null) {
			request.setAttribute("ERROR_MESSAGE", "Login_Failed");
			return;
		}
		startSession(user, request);
	}

	/**
	 * Logs in the user that validateOIDCUniqueID found; the sign-in service vouched for it.
	 */
	public void OIDCLogin(String userId, HttpServletRequest request, HttpServletResponse response) {
		startSession(YFCPlatformData.getRecord("User", "Loginid", userId), request);
	}

	/**
	 * The login id of the user whose OIDCUniqueID is the identity's uniqueSecurityName, or null.
	 */
	public String validateOIDCUniqueID(HashMap<String, String> identity, HttpSession session) {
		if (identity == null) {
			return null;
		}
		Map<String, String> user = YFCPlatformData.getRecord("User", "OIDCUniqueID", identity.get("uniqueSecurityName"));
		return user == null ? null : user.get("Loginid");
	}

	/**
	 * "Y" when the yfs property yfs.security.singlesignon.enabled is Y, else "N".
	 */
	public String isSingleSignOnEnabled() {
		return YFCConfigurator.getInstance().getBooleanProperty("yfs.security.singlesignon.enabled", false) ? "Y" : "N";
	}

	/**
	 * The user record when the password matches its salted hash (hex SHA-256 of salt + password),
	 * else null.
	 */
	public Map<String, String> getUser(String loginId, String password) {
		Map<String, String> user = YFCPlatformData.getRecord("User", "Loginid", loginId);
		if (user == null || password == null) {
			return null;
		}
		byte[] expected = user.get("Password").getBytes(StandardCharsets.US_ASCII);
		byte[] actual = hash(user.get("Salt") + password).getBytes(StandardCharsets.US_ASCII);
		return MessageDigest.isEqual(expected, actual) ? user : null;
	}

	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces the request's session by a new one holding the user (CurrentUser) with its locale and
	 * theme, its organization (CurrentOrganization), that organization's enterprise
	 * (CurrentEnterprise) and a UserToken.
	 */
	private void startSession(Map<String, String> user, HttpServletRequest request) {
		HttpSession old = request.getSession(false);
		if (old != null) {
			old.invalidate();
		}
		HttpSession session = request.getSession(true);
		int timeout = Integer.parseInt(YFCConfigurator.getInstance().getProperty("yfs.session.timeout", "30"));
		session.setMaxInactiveInterval(timeout * 60);

		YFCElement currentUser = YFCDocument.createDocument("User").getDocumentElement();
		for (Map.Entry<String, String> attr : user.entrySet()) {
			if (!"Password".equals(attr.getKey()) && !"OIDCUniqueID".equals(attr.getKey())) {
				currentUser.setAttribute(attr.getKey(), attr.getValue());
			}
		}
		currentUser.setAttribute("SessionTimeout", String.valueOf(timeout));
		session.setAttribute("CurrentUser", currentUser);
		session.setAttribute(UIApplication.LOCALE_CODE_ATTR, user.get("Localecode"));
		session.setAttribute(UIApplication.THEME_ATTR, user.get("Theme"));

		Map<String, String> org = YFCPlatformData.getRecord("Organization", "OrganizationCode", user.get("OrganizationCode"));
		if (org != null) {
			session.setAttribute("CurrentOrganization", organization(org));
			Map<String, String> enterprise = YFCPlatformData.getRecord("Organization", "OrganizationCode",
					org.get("PrimaryEnterpriseKey"));
			if (enterprise != null) {
				session.setAttribute("CurrentEnterprise", organization(enterprise));
			}
		}
		byte[] token = new byte[24];
		RANDOM.nextBytes(token);
		session.setAttribute("UserToken", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
	}

	private static YFCElement organization(Map<String, String> org) {
		YFCElement elem = YFCDocument.createDocument("Organization").getDocumentElement();
		for (Map.Entry<String, String> attr : org.entrySet()) {
			if (!YFCCommon.isVoid(attr.getValue())) {
				elem.setAttribute(attr.getKey(), attr.getValue());
			}
		}
		return elem;
	}
}

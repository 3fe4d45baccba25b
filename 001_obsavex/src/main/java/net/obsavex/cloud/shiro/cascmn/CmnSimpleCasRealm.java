/*
 * Authenticates Shiro CasToken logins by sending the token's ticket to a CAS server through a
 * TicketValidator, which is built once from casServerUrlPrefix and validationProtocol on init or
 * on first use. A validated ticket yields a principal collection of the CAS user id followed by
 * the CAS attribute map, with the ticket kept as the credentials. The user id is also written back
 * onto the token, and a true remember-me attribute sets remember-me on it. On logout the cache
 * entry keyed by the primary principal is dropped from the "encache-cas" cache of the injected
 * CacheManager.
 */
package net.obsavex.cloud.shiro.cascmn;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.cas.CasAuthenticationException;
import org.apache.shiro.cas.CasToken;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Saml11TicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CmnSimpleCasRealm extends AuthenticatingRealm {
	
	/**
	 * Filled by Spring injection or by setCacheManager; getCache reads it on every call, so cache
	 * clearing depends on it being set by then.
	 */
	@Autowired
	private CacheManager cacheManager;
	
	private static final Logger log = LoggerFactory
			.getLogger(CmnSimpleCasRealm.class);
	/**
	 * Default key looked up in the CAS attribute map; only a String value that parses as true
	 * marks the login as remember-me.
	 */
	public static final String DEFAULT_REMEMBER_ME_ATTRIBUTE_NAME = "longTermAuthenticationRequestTokenUsed";
	public static final String DEFAULT_VALIDATION_PROTOCOL = "CAS";
	private String casServerUrlPrefix;
	private String casService;
	/**
	 * Only "saml", in any letter case, selects the SAML 1.1 validator; this default and every
	 * other value select CmnCas20ServiceTicketValidator.
	 */
	private String validationProtocol = DEFAULT_VALIDATION_PROTOCOL;
	private String rememberMeAttributeName = DEFAULT_REMEMBER_ME_ATTRIBUTE_NAME;
	/**
	 * Built lazily and then reused, so setters called after it exists no longer change the
	 * validator in use.
	 */
	private TicketValidator ticketValidator;

	public CmnSimpleCasRealm() {
		// Declares CasToken as the token type this realm handles.
		setAuthenticationTokenClass(CasToken.class);
		setCacheManager(cacheManager);
		
	}

	@Override
	protected void onInit() {
		super.onInit();
		// Building the validator here keeps that work out of the first login;
		// doGetAuthenticationInfo still calls ensureTicketValidator, so a realm whose onInit never
		// ran also gets one.
		ensureTicketValidator();
	}

	protected TicketValidator ensureTicketValidator() {
		if (this.ticketValidator == null) {
			this.ticketValidator = createTicketValidator();
		}
		return this.ticketValidator;
	}

	/**
	 * Example: validationProtocol "SAML" gives new Saml11TicketValidator(prefix), while "CAS" or
	 * "cas2" gives new CmnCas20ServiceTicketValidator(prefix).
	 */
	protected TicketValidator createTicketValidator() {
		String urlPrefix = getCasServerUrlPrefix();
		if ("saml".equalsIgnoreCase(getValidationProtocol())) {
			return new Saml11TicketValidator(urlPrefix);
		}

		return new CmnCas20ServiceTicketValidator(urlPrefix);
	}

	public String getCasServerUrlPrefix() {
		return this.casServerUrlPrefix;
	}

	public void setCasServerUrlPrefix(String casServerUrlPrefix) {
		this.casServerUrlPrefix = casServerUrlPrefix;
	}

	public String getCasService() {
		return this.casService;
	}

	public void setCasService(String casService) {
		this.casService = casService;

	}

	public String getValidationProtocol() {
		return this.validationProtocol;
	}

	public void setValidationProtocol(String validationProtocol) {
		this.validationProtocol = validationProtocol;
	}

	public String getRememberMeAttributeName() {
		return this.rememberMeAttributeName;
	}

	public void setRememberMeAttributeName(String rememberMeAttributeName) {
		this.rememberMeAttributeName = rememberMeAttributeName;
	}

	/**
	 * Returns true for every CasToken, whatever its credentials; a token with a missing or blank
	 * ticket is instead turned away later, when doGetAuthenticationInfo returns null.
	 */
	public boolean supports(AuthenticationToken token) {
		boolean supports = (token instanceof CasToken);
		if ((supports)
				&& (((CasToken) token).getCredentials() != null))
			supports = true;
		return supports;
	}

	/**
	 * A null token or a ticket without text returns null rather than throwing; any
	 * TicketValidationException becomes a CasAuthenticationException whose message includes the
	 * ticket.
	 */
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
		CasToken casToken = (CasToken) token;
		if (token == null) {
			return null;
		}

		String ticket = (String) casToken.getCredentials();

		if (!StringUtils.hasText(ticket)) {
			return null;
		}

		TicketValidator ticketValidator = ensureTicketValidator();
		AuthenticationInfo info;
		try {
			// casService is sent along as the service URL the ticket belongs to.
			Assertion casAssertion = ticketValidator.validate(ticket,
					getCasService());
			AttributePrincipal casPrincipal = casAssertion.getPrincipal();
			String userId = casPrincipal.getName();

			log.debug(
					"Validate ticket : {} in CAS server : {} to retrieve user : {}",
					new Object[] { ticket, getCasServerUrlPrefix(), userId });

			Map<String, Object> attributes = casPrincipal.getAttributes();
			casToken.setUserId(userId);
			// The attribute value is cast to String, so it must be a String or absent.
			String rememberMeStringValue = (String) attributes
					.get(getRememberMeAttributeName());
			// Example: "true" or "TRUE" counts as remembered, while a missing value, "yes" or "1"
			// gives false; false never clears a remember-me flag already set on the token.
			boolean isRemembered = (rememberMeStringValue != null) && (Boolean.parseBoolean(rememberMeStringValue));
			
			if (isRemembered) {
				casToken.setRememberMe(true);
			}
			// Order matters: userId first makes it the primary principal that doClearCache later
			// uses as the cache key, and the attribute map follows as a second principal under
			// this realm's name.
			List principals = CollectionUtils.asList(
					new Object[] { userId, attributes });
			PrincipalCollection principalCollection = new SimplePrincipalCollection(
					principals, getName());
			info = new SimpleAuthenticationInfo(principalCollection,
					ticket);
		} catch (TicketValidationException e) {
			throw new CasAuthenticationException(
					"Unable to validate ticket [" + ticket + "]", e);
		}
		return info;
	}
	
	/**
	 * A CacheException is logged and swallowed, so logout carries on.
	 */
	protected void doClearCache(PrincipalCollection principals) {
		Object userid = principals.getPrimaryPrincipal();
		try {
			getCache().remove(userid);
			log.debug(userid+" on logout to remove the cache ["+userid+"]");
		} catch (CacheException e) {
			log.error(e.getMessage());
		}
	}
	
	protected Cache<Object, Object> getCache() throws CacheException {
		// The cache is looked up by this fixed name on each call and is not kept in a field.
		return this.cacheManager.getCache("encache-cas");
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	
}

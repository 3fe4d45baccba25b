/*
 * Validates a service ticket by asking the server for JSON and turning the answer into an
 * Assertion. A JSON body is read into the response classes and checked in turn for a missing
 * response, a failure, and a success without a user; each of these raises
 * TicketValidationException. An answer that does not start with a brace goes to the standard XML
 * parser of the superclass.
 */
package net.obsavex.cloud.shiro.cascmn;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.shiro.cascmn.protocol.CmnAuthenticationFailure;
import net.obsavex.cloud.shiro.cascmn.protocol.CmnAuthenticationSuccess;
import net.obsavex.cloud.shiro.cascmn.protocol.CmnServiceResponse;
import net.obsavex.cloud.shiro.cascmn.protocol.CmnServiceValidateResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * CAS 2.0 service ticket validation against the CAS server that answers serviceValidate in JSON:
 * {"serviceResponse":{"authenticationSuccess":{"user", "registerNo", "grantingTicket", ...}}} or
 * {"serviceResponse":{"authenticationFailure":{"code", "description"}}}. The request asks for
 * format=JSON; an XML answer is read the standard CAS 2.0 way. registerNo and grantingTicket
 * become attributes of the principal.
 */
public class CmnCas20ServiceTicketValidator extends Cas20ServiceTicketValidator {

	public CmnCas20ServiceTicketValidator(String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	@Override
	protected void populateUrlAttributeMap(Map<String, String> urlParameters) {
		super.populateUrlAttributeMap(urlParameters);
		// The superclass adds its own parameters first, then this one; the base validator appends
		// the map to the validation URL.
		urlParameters.put("format", "JSON");
	}

	@Override
	protected Assertion parseResponseFromServer(String response) throws TicketValidationException {
		// A null answer becomes empty text, which does not start with a brace and so goes to the
		// superclass parser; trimming lets a JSON body with leading white space still be
		// recognised.
		String text = response != null ? response.trim() : "";
		if (!text.startsWith("{")) {
			return super.parseResponseFromServer(response);
		}
		CmnServiceValidateResponse parsed = CmnServiceValidateResponse.fromJson(text);
		CmnServiceResponse serviceResponse = parsed != null ? parsed.getServiceResponse() : null;
		// Both a parse that gave no object and an object without serviceResponse end here.
		if (serviceResponse == null) {
			throw new TicketValidationException("Invalid response from the CAS server: " + text);
		}
		CmnAuthenticationFailure failure = serviceResponse.getAuthenticationFailure();
		// A failure is checked before a success, so it wins even when both are present; code
		// INVALID_TICKET with description not recognized gives the message INVALID_TICKET: not
		// recognized.
		if (failure != null) {
			throw new TicketValidationException(failure.getCode() + ": " + failure.getDescription());
		}
		CmnAuthenticationSuccess success = serviceResponse.getAuthenticationSuccess();
		if (success == null || StringUtils.isEmpty(success.getUser())) {
			throw new TicketValidationException("No principal was found in the response from the CAS server.");
		}
		// Only non-null values are put, so an absent registerNo or grantingTicket leaves no key
		// instead of a null entry.
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (success.getRegisterNo() != null) {
			attributes.put("registerNo", success.getRegisterNo());
		}
		if (success.getGrantingTicket() != null) {
			attributes.put("grantingTicket", success.getGrantingTicket());
		}
		// The principal carries just the user name and these attributes.
		return new AssertionImpl(new AttributePrincipalImpl(success.getUser(), attributes));
	}
}

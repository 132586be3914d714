package com.tridium.cloudLink.util;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.json.JSONUtil;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;

/**
 * Processes and stores the claims of a bearer token JSON Web Token (JWT).
 *
 */
public class BearerTokenInfo {

	/*
	 -----------------------------------------------------------------------
	 * Constructors
	 -----------------------------------------------------------------------
	 */
	/**
	 * Initialize the bearer token information from the Json Web Token (JWT) string
	 *
	 * @param idjwt the JWT string
	 */
	public BearerTokenInfo(String idjwt) {
		fromString(idjwt);
	}

	/**
	 * A missing exp claim counts as expired. After clear() or invalid(), exp holds
	 * BAbsTime.DEFAULT rather than null, so the comparison below still runs.
	 */
	public boolean isTokenExpired()
	{
		// JWS uses seconds since the EPOCH, baja uses milli
		Object exp = claims.get(EXP);
		if (exp == null)
		{
			return true;
		}
		BAbsTime expirTime = (exp instanceof BAbsTime) ? (BAbsTime) exp
			: BAbsTime.make(Integer.parseInt(String.valueOf(exp))*1000L, BTimeZone.UTC);
		// make it a local time for the comparison
		expirTime = BAbsTime.make(expirTime, BTimeZone.getLocal());

		// Expired only when now is strictly after exp; at the exact instant the token still counts
		// as valid.
		return BAbsTime.make(System.currentTimeMillis()).isAfter(expirTime);
	}
	/*
	 -----------------------------------------------------------------------
	 * Public API
	 -----------------------------------------------------------------------
	 */

	/**
	 * Get all claims as an unmodifiable Map
	 *
	 * @return claims as Map
	 */
	public Map<String, Object> getClaims() {
		// This is a read-only view of the live map, so a later fromString() or clear() shows
		// through it.
		return Collections.unmodifiableMap(claims);
	}

	/**
	 * Returns the specific claim, or null if not found
	 *
	 * @return the claim value, or null
	 */
	public Object getSpecificClaim(String claim) {
		return claims.get(claim);
	}

	/**
	 * Return the JWT string
	 *
	 * @return the JWT string, empty if none was parsed
	 */
	public String toString() {
		return stringRepresentation;
	}

	/**
	 * Populate the claims from the idjwt string
	 *
	 * @param idjwt the JWT string
	 */
	public void fromString(String idjwt) {
		// Null or empty input resets the claims to their placeholder defaults and leaves
		// toString() unchanged.
		if (idjwt != null && !idjwt.isEmpty()) {
			// format is jose.payload.sign
			String[] jwtParts = idjwt.split("\\.");
			// Header and payload are both required; any segment after the second is never read.
			if (jwtParts != null && jwtParts.length >= 2) {
				try {
					// get jose
					String jose = new String(Base64.getUrlDecoder().decode(jwtParts[0]), StandardCharsets.UTF_8);
					JSONTokener tokener = new JSONTokener(new StringReader(jose));
					JSONObject obj = new JSONObject(tokener);
					String algorithm = JSONUtil.getString(obj, ALG);

					// get payload claims
					String claimsStr = new String(Base64.getUrlDecoder().decode(jwtParts[1]), StandardCharsets.UTF_8);
					tokener = new JSONTokener(new StringReader(claimsStr));
					obj = new JSONObject(tokener);

					Iterator<String> keysItr = obj.keys();

					// copy them into our map
					claims.put(ALG, algorithm);
					// The header alg is stored first, so a payload claim named alg replaces it.
					String key;
					while (keysItr.hasNext()) {
						key = keysItr.next();
						// Every payload value goes in as a String, which is why isTokenExpired()
						// parses exp with String.valueOf.
						String value =  JSONUtil.getString(obj, key);
						claims.put(key, value);
					}
					// set our string
					this.stringRepresentation = idjwt;
				} catch (Exception err) {
					// On any decode or parse failure the claims are reset and alg is set to
					// INVALID_JWT_FORMAT; stringRepresentation keeps its previous value.
					invalid();
				}
			} else {
				invalid();
			}
		} else {
			clear();
		}
	}

	private void invalid() {
		clear();
		claims.put(ALG, INVALID_JWT_FORMAT);
	}

	public void clear() {
		claims.clear();
		claims.put(ALG, "");
		claims.put(SYSTEM_ID, "");
		claims.put(ISS, "");
		claims.put(AUD, "");
		claims.put(SYSTEM_TYPE, "");
		claims.put(NBF, BAbsTime.DEFAULT);
		claims.put(EXP, BAbsTime.DEFAULT);
	}

	/*
	 -----------------------------------------------------------------------
	 * Members
	 -----------------------------------------------------------------------
	 */
	//complete string
	private String stringRepresentation = "";

	//claims
	private final Map<String, Object> claims = new HashMap<>();

	/**
	 * Constants.
	 */
	public static final String INVALID_JWT_FORMAT = "Invalid JWT format";
	private static final String ALG = "alg";
	private static final String SYSTEM_ID = "SystemId";
	private static final String ISS = "iss";
	private static final String AUD = "aud";
	private static final String SYSTEM_TYPE = "SystemType";
	private static final String NBF = "nbf";
	private static final String EXP = "exp";
}

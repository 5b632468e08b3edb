/*
 * Maps an application-level profile to a Couchbase Lite document. One constructor starts a fresh
 * record tagged with RAPP_PROFILE_TYPE and the field defaults. The other rebuilds the fields from
 * a stored document after the base class has read the shared keys. initProperties writes every
 * field back under its key constant, and RCouchDataBase.save calls it inside a document update.
 * The key constants are the only link between the read and write paths, so a field added to one
 * path must be added to the other.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class RAppProfile extends RCouchDataBase {

    /**
     * Type tag saved under the base class's type key so profile documents can be told apart from
     * other record kinds.
     */
    static final String RAPP_PROFILE_TYPE = "RAPP_PROFILE_TYPE";

    static final String APPRUNS_PROPERTY = "appRuns";
    static final String SHAREMAP_PROPERTY = "shareMap";
    static final String FACEBOOKAUTOPOST_PROPERTY = "facebookAutopost";
    static final String PUSHID_PROPERTY = "pushIdentificator";
    static final String ADVERTID_PROPERTY = "advertIdentificator";
    static final String FBNAME_PROPERTY = "fbName";
    static final String FBEMAIL_PROPERTY = "fbEmail";
    static final String FBID_PROPERTY = "fbId";
    static final String FBBIRTHDAY_PROPERTY = "fbBirthday";
    static final String LANGCODE_PROPERTY = "langCode";
    static final String SECONDSFROMGMT_PROPERTY = "secondsFromGMT";
    static final String PREFEREDLANGCODE_PROPERTY = "preferedLangCode";
    static final String FIRST_LOGIN = "firstLogin";

    static final String SUPPORT_EMAIL_PROPERTY = "supportEmail";

    /**
     * These defaults apply only to the fresh-record constructor; the document constructor replaces
     * every field with whatever the conversion helpers return.
     */
    Integer appRuns = 0;
    Boolean shareMap = true;
    Boolean facebookAutopost = false;
    String pushIdentificator = "";
    String advertIdentificator = "";
    String fbName = "";
    String fbEmail = "";
    String fbId = "";
    String fbBirthday = "";
    String langCode = "";
    Long secondsFromGMT = 0L;
    String preferedLangCodes = "";
    /**
     * firstLogin has no default, so a fresh profile saves it as null until it is assigned.
     */
    Long firstLogin;
    String supportEmail = "";

    public RAppProfile(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        // Tags the new record so that save writes this value under the base type key.
        type = RAPP_PROFILE_TYPE;
    }

    public RAppProfile(Document rev) {
        super(rev);

        // super(rev) has already read the id, type, channels, deleted flag and app id, so this
        // block reads only the profile keys.
        appRuns = Type.parseInteger(rev.getProperty(APPRUNS_PROPERTY));
        shareMap = Type.parseBool(rev.getProperty(SHAREMAP_PROPERTY));
        facebookAutopost = Type.parseBool(rev.getProperty(FACEBOOKAUTOPOST_PROPERTY));
        advertIdentificator = Type.toString(rev.getProperty(ADVERTID_PROPERTY));
        pushIdentificator = Type.toString(rev.getProperty(PUSHID_PROPERTY));
        fbName = Type.toString(rev.getProperty(FBNAME_PROPERTY));
        fbEmail = Type.toString(rev.getProperty(FBEMAIL_PROPERTY));
        fbId = Type.toString(rev.getProperty(FBID_PROPERTY));
        fbBirthday = Type.toString(rev.getProperty(FBBIRTHDAY_PROPERTY));
        langCode = Type.toString(rev.getProperty(LANGCODE_PROPERTY));
        secondsFromGMT = Type.parseLong(rev.getProperty(SECONDSFROMGMT_PROPERTY));
        preferedLangCodes = Type.toString(rev.getProperty(PREFEREDLANGCODE_PROPERTY));

        // The stored timestamp may be read back as a Double; convert it to a long first
        Object firstLoginObj = rev.getProperty(FIRST_LOGIN);
        if (firstLoginObj instanceof Double) {
            // longValue drops any fraction, so 1700.9 becomes 1700; the current time in
            // milliseconds is passed as the second argument to getObjectOfType.
            firstLogin = Type.getObjectOfType(((Double) firstLoginObj).longValue(), Calendar.getInstance().getTimeInMillis());
        } else {
            firstLogin = Type.getObjectOfType(firstLoginObj, Calendar.getInstance().getTimeInMillis());
        }

        supportEmail = Type.toString(rev.getProperty(SUPPORT_EMAIL_PROPERTY));
    }


    @Override
    protected void initProperties(Map<String, Object> properties) {
        // Base keys go in first, and the profile keys below use different names, so neither set
        // overwrites the other.
        super.initProperties(properties);

        properties.put(APPRUNS_PROPERTY, appRuns);
        properties.put(SHAREMAP_PROPERTY, shareMap);
        properties.put(FACEBOOKAUTOPOST_PROPERTY, facebookAutopost);
        properties.put(ADVERTID_PROPERTY, advertIdentificator);
        properties.put(PUSHID_PROPERTY, pushIdentificator);
        properties.put(FBNAME_PROPERTY, fbName);
        properties.put(FBEMAIL_PROPERTY, fbEmail);
        properties.put(FBID_PROPERTY, fbId);
        properties.put(FBBIRTHDAY_PROPERTY, fbBirthday);
        properties.put(LANGCODE_PROPERTY, langCode);
        properties.put(SECONDSFROMGMT_PROPERTY, secondsFromGMT);
        properties.put(PREFEREDLANGCODE_PROPERTY, preferedLangCodes);

        properties.put(FIRST_LOGIN, firstLogin);
        properties.put(SUPPORT_EMAIL_PROPERTY, supportEmail);

    }

}

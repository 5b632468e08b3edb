/*
 * Persists a user's gender, age, birth value, viewed tip ids and height as one document, following
 * the base class pattern. It has a fresh-record constructor that tags RUSER_PROFILE_TYPE, a
 * document constructor that reads each key, and initProperties, which writes them back.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.Map;

public class RUserProfile extends RCouchDataBase {
    static final String RUSER_PROFILE_TYPE = "RUSER_PROFILE_TYPE";

    static final String GENDER_PROPERTY = "genderValue";
    static final String AGE_PROPERTY = "ageValue";
    static final String BIRTH_PROPERTY = "birth";
    static final String TIPS_VIEWED = "tipsViewed";
    static final String HEIGHT_PROPERTY = "heightValue";

    /**
     * genderType is stored under the key genderValue and height under heightValue, so field names
     * and document keys differ.
     */
    Integer genderType = 0;
    Integer ageValue = 0;
    Double birth = 0.0;
    ArrayList<Integer> tipsViewed = new ArrayList<>();
    /**
     * height has no default, so a fresh profile saves it as null until it is set.
     */
    Float height;

    public RUserProfile(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        type = RUSER_PROFILE_TYPE;
    }

    public RUserProfile(Document rev) {
        super(rev);

        genderType = Type.parseInteger(rev.getProperty(GENDER_PROPERTY));
        ageValue = Type.parseInteger(rev.getProperty(AGE_PROPERTY));
        birth = Type.parseDouble(rev.getProperty(BIRTH_PROPERTY));
        tipsViewed = Type.getObjectOfType(rev.getProperty(TIPS_VIEWED), new ArrayList<>());
        height = Type.parseFloat(rev.getProperty(HEIGHT_PROPERTY));
    }


    @Override
    protected void initProperties(Map<String, Object> properties) {
        super.initProperties(properties);

        properties.put(GENDER_PROPERTY, genderType);
        properties.put(AGE_PROPERTY, ageValue);
        properties.put(BIRTH_PROPERTY, birth);
        properties.put(TIPS_VIEWED, tipsViewed);
        properties.put(HEIGHT_PROPERTY, height);
    }

}

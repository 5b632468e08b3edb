/*
 * Tests the static data calls of CouchbaseDAO against a real Couchbase Lite database under
 * Robolectric. Before each test, openEmptyStore initializes the DAO and deletes the database, so
 * every test starts with no documents. Most tests write through the DAO and then call reopen.
 * reopen closes the database held in ApplicationDb's static field, clears that field and
 * initializes again, so the checks read what was stored rather than objects kept in memory.
 * Helpers build local timestamps, save training logs with derived fields, and read the stored app
 * profile through the DAO's private instance.
 */
package com.ralvenix.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The game's data calls, through CouchbaseDAO's statics, on the database running.onCreate opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CouchbaseDAOTest {

    @Before
    public void openEmptyStore() {
        // Initialize comes first so there is a database to delete; the store stays usable after
        // deleteDatabase.
        CouchbaseDAO.initialize(RunningApp.getApplication());
        CouchbaseDAO.deleteDatabase();
    }

    /** Closes the database and opens it again from its files, as a new start of the app does. */
    private static void reopen() throws Exception {
        Field field = ApplicationDb.class.getDeclaredField("database");
        field.setAccessible(true);
        ((Database) field.get(null)).close();
        // Setting the field to null leaves ApplicationDb without a database object, so the next
        // initialize opens one from the stored files.
        field.set(null, null);
        CouchbaseDAO.initialize(RunningApp.getApplication());
    }

    /** The app profile as stored, for the values that have no getter on CouchbaseDAO. */
    private static RAppProfile storedAppProfile() throws Exception {
        // Reflection reaches the DAO's private InternalDAO, because these profile values have no
        // static getter.
        Field field = CouchbaseDAO.class.getDeclaredField("instance");
        field.setAccessible(true);
        return ((InternalDAO) field.get(null)).getAppProfile();
    }

    private static double epochSeconds(int day, int hour) {
        // Gives local-time seconds since the epoch for the given day of one fixed month at
        // hour:30; for example, day 15 and hour 9 give 9:30 that day.
        return new GregorianCalendar(2024, 0, day, hour, 30).getTimeInMillis() / 1000.0;
    }

    /**
     * The finish time is start plus duration, and the sequence number is the last digit of the
     * training id (id 11 gives 1, id 20 gives 0). Distance is always 1000, which the distance sums
     * below rely on, and the save must succeed.
     */
    private static RTrainingLog saveLog(int trainingId, int trainingType, double timeStamp, int duration, double calories) {
        RTrainingLog log = CouchbaseDAO.createTrainingLog();
        log.setTrainingId(trainingId);
        log.setTrainingType(trainingType);
        log.setSequenceNum(trainingId % 10);
        log.setTimeStamp(timeStamp);
        log.setTimeStampFinished(timeStamp + duration);
        log.setDuration(duration);
        log.setCalories(calories);
        log.setDistance(1000);
        assertTrue(CouchbaseDAO.saveTrainingLog(log));
        return log;
    }

    @Test
    public void userAndAppProfileSurviveReopen() throws Exception {
        CouchbaseDAO.saveAge(34);
        CouchbaseDAO.saveBirthday(631152000.0);
        CouchbaseDAO.saveGender(2);
        CouchbaseDAO.saveHeight(180.5f);
        // Tip 3 viewed twice counts once, so the count read after reopen is 2.
        CouchbaseDAO.setTipViewed(3);
        CouchbaseDAO.setTipViewed(5);
        CouchbaseDAO.setTipViewed(3);
        CouchbaseDAO.increaseAppRuns();
        CouchbaseDAO.increaseAppRuns();
        // The first-login date is read before reopen to show that it keeps its value afterwards
        // instead of being set again.
        double firstLogin = CouchbaseDAO.getFirstLoginDate2();
        CouchbaseDAO.savePreferedLanguageCodes("de,en");
        CouchbaseDAO.saveLanguageCode("de");
        CouchbaseDAO.updateSettingsFromGMT(3600);
        CouchbaseDAO.savePushNotificationIdentity("push-token");
        CouchbaseDAO.saveAdvertIdentifier("advert-id");
        CouchbaseDAO.setIsMapShared(false);
        CouchbaseDAO.setFacebookAutopost(true);
        CouchbaseDAO.saveFbProfile("Ann Lee", "ann@mail.test", "fb-7", "01/02/1990");
        CouchbaseDAO.saveSupportEmail("help@mail.test");

        reopen();

        assertEquals(34, CouchbaseDAO.getAge());
        assertEquals(631152000.0, CouchbaseDAO.getBirthday(), 0);
        assertEquals(2, CouchbaseDAO.getGender());
        assertEquals(180.5f, CouchbaseDAO.getHeight(), 0);
        assertEquals(2, CouchbaseDAO.getViewedTipsCount());
        assertTrue(firstLogin > 0);
        assertEquals(firstLogin, CouchbaseDAO.getFirstLoginDate2(), 0);
        assertFalse(CouchbaseDAO.isMapShared());
        assertTrue(CouchbaseDAO.isFacebookAutopost());
        assertEquals("Ann Lee", CouchbaseDAO.getFacebookFullName());
        assertEquals("ann@mail.test", CouchbaseDAO.getFacebookEmail());
        assertEquals("fb-7", CouchbaseDAO.getFacebookUserId());
        assertEquals("help@mail.test", CouchbaseDAO.getSupportEmail());
        // appRuns, language codes, GMT offset and identities are read from the stored profile,
        // since the DAO has no getters for them.
        RAppProfile profile = storedAppProfile();
        assertEquals(2, (int) profile.appRuns);
        assertEquals("de,en", profile.preferedLangCodes);
        assertEquals("de", profile.langCode);
        assertEquals(3600L, (long) profile.secondsFromGMT);
        assertEquals("push-token", profile.pushIdentificator);
        assertEquals("advert-id", profile.advertIdentificator);
    }

    @Test
    public void trainingLogDetailsSurviveReopen() throws Exception {
        // Training 10 of type 1, starting at 1000 s and lasting 600 s.
        String id = saveLog(10, 1, 1000, 600, 120.5).getDocumentId();
        // Two exercise logs of type 3, each 400 m and 90 s, add up to 50 + 25.5 = 75.5 kcal, 800 m
        // and 180 s; type 4 has no logs and gives 0.
        for (double calories : new double[] {50, 25.5}) {
            RTrainingExerciseLog exercise = CouchbaseDAO.createTrainingExerciseLog();
            exercise.setTrainingLogId(id);
            exercise.setExerciseType(3);
            exercise.setCalories(calories);
            exercise.setDistance(400);
            exercise.setDuration(90);
            exercise.save();
        }
        // Achievement 2 marked golden-shared makes isAchievementShared true for achievement 2 of
        // training 10 and false for achievement 1.
        CouchbaseDAO.setAchievement(id, 2);
        CouchbaseDAO.setGoldenShared(id, true);
        CouchbaseDAO.setSequenceNum(id, 6);
        // Shared to network 1 only, so the log appears only among those not shared to network 2.
        CouchbaseDAO.setSocialNetworkShared(id, 1);
        CouchbaseDAO.updateUserNotesForTrLog("windy", id);
        // The arguments are temperature, conditions and provider, read back as 12.5, 4 and 1.
        CouchbaseDAO.udpateWeatherForTrLog(12.5f, 4, 1, id);
        CouchbaseDAO.udpateUserMoodForTrLog(3, id);
        CouchbaseDAO.updatePhotoForTrLog(id, "/photos/run.jpg");
        CouchbaseDAO.saveDifficultyForTrainingId(0.75, id);

        reopen();

        RTrainingLog log = CouchbaseDAO.getTrainingLog(id);
        assertEquals(2, log.getAchievement());
        assertEquals(2, CouchbaseDAO.getAchievementForTraining(10));
        assertTrue(CouchbaseDAO.isAchievementShared(10, 2));
        assertFalse(CouchbaseDAO.isAchievementShared(10, 1));
        assertEquals(6, log.getSequenceNum());
        assertTrue(CouchbaseDAO.logSharedInSocialNetwork(id, 1));
        assertFalse(CouchbaseDAO.logSharedInSocialNetwork(id, 2));
        assertEquals(0, CouchbaseDAO.getTrainingsNotSharedToNetwork(1).length);
        assertEquals(1, CouchbaseDAO.getTrainingsNotSharedToNetwork(2).length);
        assertEquals("windy", log.getNotes());
        assertEquals(12.5f, log.getWeatherTemperature(), 0);
        assertEquals(4, log.getWeatherConditions());
        assertEquals(1, log.getWeatherProvider());
        assertEquals(3, log.getUserMood());
        assertEquals("/photos/run.jpg", log.getPhoto());
        assertEquals(0.75f, log.getDifficulty(), 0);
        assertEquals(75.5, CouchbaseDAO.getCaloriesForTrainingAndExerciseType(id, 3), 0);
        assertEquals(800, CouchbaseDAO.getDistanceForTrainingAndExerciseType(id, 3));
        assertEquals(180, CouchbaseDAO.getDurationForTrainingAndExerciseType(id, 3));
        assertEquals(0, CouchbaseDAO.getDurationForTrainingAndExerciseType(id, 4));
    }

    @Test
    public void trainingStatisticsByTypeSurviveReopen() throws Exception {
        // Type 1: 1000 s + 600 s with 100.5 kcal, and 5000 s + 900 s with 150 kcal; type 2: 3000 s
        // + 300 s with 40 kcal.
        String first = saveLog(10, 1, 1000, 600, 100.5).getDocumentId();
        String second = saveLog(11, 1, 5000, 900, 150).getDocumentId();
        String other = saveLog(20, 2, 3000, 300, 40).getDocumentId();
        // A day off for training 21 of type 2 with sequence 4; the unsaved createTrainingLog call
        // adds one more document.
        CouchbaseDAO.completeDayOff(21, 2, 4);
        CouchbaseDAO.createTrainingLog();

        reopen();

        // Completed trainings and getAllTrainingLogs give 3, while the total count gives 4, one of
        // the two extra documents counting only in the total.
        assertEquals(3, CouchbaseDAO.getNumberOfCompletedTrainings());
        assertEquals(2, CouchbaseDAO.getNumberOfCompletedTrainingsForType(1));
        assertEquals(4, CouchbaseDAO.getTrainingLogsTotalCount());
        // Logs of a type come newest first: second (start 5000) before first (start 1000).
        RTrainingLog[] ofType = CouchbaseDAO.getAllTrainingLogsForType(1, false);
        assertEquals(Arrays.asList(second, first), Arrays.asList(ofType[0].getDocumentId(), ofType[1].getDocumentId()));
        assertEquals(3, CouchbaseDAO.getAllTrainingLogs(false).length);
        // Type 1 sums: 600 + 900 = 1500 s, 100.5 + 150 = 250.5 kcal, 2 × 1000 m. All logs: 1800 s,
        // 290.5 kcal, 3000 m.
        assertEquals(1500, CouchbaseDAO.getSumDurationForType(1));
        assertEquals(250.5, CouchbaseDAO.getSumCaloriesForType(1), 0.001);
        assertEquals(2000, CouchbaseDAO.getSumDistanceForType(1));
        assertEquals(1800, CouchbaseDAO.getSumDurationForAllLogs(false));
        assertEquals(290.5, CouchbaseDAO.getSumCaloriesForAllLogs(false), 0.001);
        assertEquals(3000, CouchbaseDAO.getSumDistanceForAllLogs(false));
        assertArrayEquals(new int[] {1, 2}, CouchbaseDAO.getListOfStartedTrainingTypes());
        // Completed ids per type include the day off, so type 2 gives 20 and 21, and training 21
        // counts as completed.
        assertArrayEquals(new int[] {10, 11}, CouchbaseDAO.getCompletedExercisesForTrainingType(1));
        assertArrayEquals(new int[] {20, 21}, CouchbaseDAO.getCompletedExercisesForTrainingType(2));
        assertTrue(CouchbaseDAO.isTrainingCompleted(21));
        assertFalse(CouchbaseDAO.isTrainingCompleted(12));
        // The last completion for type 1 is the finish of second, 5000 + 900 = 5900. Training 20
        // finished at 3000 + 300 = 3300. Type 3 has no logs and gives 0.
        assertEquals(5900, CouchbaseDAO.getTimeOfLastCompletedTraining(1), 0);
        assertEquals(second, CouchbaseDAO.getLastCompletedTraining(1).getDocumentId());
        assertArrayEquals(new double[] {3300}, CouchbaseDAO.getTimeOfTrainingCompletion(20), 0);
        assertArrayEquals(new String[] {other}, CouchbaseDAO.getAllLogIdOfCompletedTrainings(20));
        // The highest sequence for type 2 is 4 from the day off, above log 20's sequence 0.
        assertEquals(4, CouchbaseDAO.getMaxCompletedSequenceForType(2).getSequenceNum());
        assertEquals(0, CouchbaseDAO.getTimeOfLastCompletedTraining(3), 0);
    }

    @Test
    public void deletedTrainingLogsLeaveTheCountsButStayStored() throws Exception {
        String first = saveLog(10, 1, 1000, 600, 100).getDocumentId();
        saveLog(11, 1, 5000, 900, 150);
        saveLog(20, 2, 3000, 300, 40);

        // After the delete, type 1 counts 1 completed, yet the call with true still returns both
        // logs and sums 1800 s, against 600 s less, 1200, with false, so deleted logs stay stored.
        CouchbaseDAO.deleteTrainingLogWithId(first);
        reopen();
        assertEquals(1, CouchbaseDAO.getNumberOfCompletedTrainingsForType(1));
        assertEquals(2, CouchbaseDAO.getAllTrainingLogsForType(1, true).length);
        assertEquals(1200, CouchbaseDAO.getSumDurationForAllLogs(false));
        assertEquals(1800, CouchbaseDAO.getSumDurationForAllLogs(true));

        // After deleting all of type 1, only log 20 counts as completed, while the total count
        // stays 3.
        CouchbaseDAO.deleteAllTrainingLogs(1);
        reopen();
        assertEquals(0, CouchbaseDAO.getNumberOfCompletedTrainingsForType(1));
        assertEquals(1, CouchbaseDAO.getNumberOfCompletedTrainings());
        assertEquals(3, CouchbaseDAO.getTrainingLogsTotalCount());
    }

    @Test
    public void weightsSurviveReopenAndOneIsKeptPerDay() throws Exception {
        // Two weights on day 17, at 8:30 and 19:30: the later one, 78, is kept for that day. The
        // current weight is therefore 78, and the difference from the first weight is 80 − 78 = 2.
        CouchbaseDAO.saveWeight(80, epochSeconds(15, 9));
        CouchbaseDAO.saveWeight(79.5, epochSeconds(16, 21));
        CouchbaseDAO.saveWeight(77, epochSeconds(17, 8));
        CouchbaseDAO.saveWeight(78, epochSeconds(17, 19));

        reopen();

        assertEquals(78, CouchbaseDAO.getWeight(), 0);
        assertEquals(2, CouchbaseDAO.getWeightDiffOverTime(), 0);
        // The range from day 15 at 9:30 to day 17 at 9:30 still includes day 17's 19:30 value, so
        // whole days are compared, one value per day.
        Pair<int[], float[]> values = CouchbaseDAO.weightValuesFromDate(epochSeconds(15, 9), epochSeconds(17, 9));
        assertArrayEquals(new int[] {15, 16, 17}, values.first);
        assertArrayEquals(new float[] {80, 79.5f, 78}, values.second, 0);
        // A range with the same start and end returns the single day it falls on.
        assertEquals(1, CouchbaseDAO.weightValuesFromDate(epochSeconds(16, 9), epochSeconds(16, 9)).first.length);

        // A device language that writes other digits, as Arabic (Egypt) does, reads the same days.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        // The default locale is shared by the whole JVM, so finally restores it even when the
        // assertion fails.
        try {
            assertArrayEquals(new int[] {15, 16, 17}, CouchbaseDAO.weightValuesFromDate(epochSeconds(15, 9), epochSeconds(17, 9)).first);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void waterFoodPlanAndFavouritesSurviveReopen() throws Exception {
        // With no food plan started, the start date reads 0.
        assertEquals(0, CouchbaseDAO.getStartDateOfFoodPlan());
        CouchbaseDAO.setNumberOfWaterConsumedToday(3);
        // The second water count replaces the first, so 5 is read back.
        CouchbaseDAO.setNumberOfWaterConsumedToday(5);
        CouchbaseDAO.setFoodPlanWillStartToday();
        // Adding 12 a second time does not duplicate it. Removing 12 returns true and removing the
        // unknown 99 returns false, which leaves 40 and 7 in the order they were added.
        CouchbaseDAO.addToFavorites(12);
        CouchbaseDAO.addToFavorites(40);
        CouchbaseDAO.addToFavorites(12);
        CouchbaseDAO.addToFavorites(7);
        assertTrue(CouchbaseDAO.removeFromFavorites(12));
        assertFalse(CouchbaseDAO.removeFromFavorites(99));

        reopen();

        assertEquals(5, CouchbaseDAO.getNumberOfWaterConsumedToday());
        assertEquals(DateUtils.getTodayDate(), CouchbaseDAO.getStartDateOfFoodPlan());
        assertArrayEquals(new int[] {40, 7}, CouchbaseDAO.getFavorites());
        assertTrue(CouchbaseDAO.isFavorite(7));
        assertFalse(CouchbaseDAO.isFavorite(12));
    }

    @Test
    public void shoppingListSurvivesReopen() throws Exception {
        // Before setFoodPlanWillStartToday, day 1 has no cart and a recipe call returns false.
        assertNull(CouchbaseDAO.getShoppingCart(1));
        assertFalse(CouchbaseDAO.addOrRemoveRecipe(3, 1));
        CouchbaseDAO.setFoodPlanWillStartToday();

        // Ingredient 42 enters day 1 with recipes 3, 7, 7. A second call with recipe 7 returns
        // false and leaves only 3, so both copies of 7 are removed. Ingredient 44 goes to day 2.
        assertTrue(CouchbaseDAO.addOrRemoveIngredient(42, 1, new long[] {3, 7, 7}));
        assertTrue(CouchbaseDAO.addOrRemoveIngredient(43, 1, new long[] {3}));
        assertFalse(CouchbaseDAO.addOrRemoveIngredient(42, 1, new long[] {7}));
        assertTrue(CouchbaseDAO.addOrRemoveIngredient(44, 2, new long[] {8}));
        // Recipes toggle: 3 and 9 each return true; 3 again returns false and leaves the removed
        // list, so only 9 remains. The ingredient lists are left as they were.
        assertTrue(CouchbaseDAO.addOrRemoveRecipe(3, 1));
        assertTrue(CouchbaseDAO.addOrRemoveRecipe(9, 1));
        assertFalse(CouchbaseDAO.addOrRemoveRecipe(3, 1));

        reopen();

        Map<Long, long[]> cart = new HashMap<>();
        for (Pair<Long, long[]> item : CouchbaseDAO.getShoppingCart(1)) {
            cart.put(item.first, item.second);
        }
        assertEquals(2, cart.size());
        assertArrayEquals(new long[] {3}, cart.get(42L));
        assertArrayEquals(new long[] {3}, cart.get(43L));
        assertArrayEquals(new long[] {9}, CouchbaseDAO.removedRecipes(1));
        assertEquals(1, CouchbaseDAO.getShoppingCart(2).length);
        assertArrayEquals(new long[0], CouchbaseDAO.removedRecipes(2));
    }

    @Test
    public void deleteDatabaseLeavesAnEmptyStore() throws Exception {
        CouchbaseDAO.saveAge(34);
        CouchbaseDAO.saveWeight(80, epochSeconds(15, 9));
        assertEquals(80, CouchbaseDAO.getWeight(), 0);
        saveLog(10, 1, 1000, 600, 100);
        CouchbaseDAO.addToFavorites(12);

        // Reads are empty straight after deleteDatabase, without a reopen, and remain empty after
        // one.
        CouchbaseDAO.deleteDatabase();

        assertEquals(0, CouchbaseDAO.getAge());
        assertEquals(0, CouchbaseDAO.getWeight(), 0);
        assertEquals(0, CouchbaseDAO.getAllTrainingLogs(true).length);
        assertEquals(0, CouchbaseDAO.getFavorites().length);
        reopen();
        assertEquals(0, CouchbaseDAO.getTrainingLogsTotalCount());
        assertEquals(0, CouchbaseDAO.getWeight(), 0);
    }

    @Test
    public void gpsSamplesKeepEachValueUnderItsOwnKey() throws Exception {
        // A raw GPS sample is written straight into the document, bypassing the model, under the
        // keys the model reads.
        String id = CouchbaseDAO.createTrainingExerciseLog().getDocumentId();
        Document document = ApplicationDb.getCurrentDatabase().getDocument(id);
        document.update(revision -> {
            Map<String, Object> sample = new HashMap<>();
            sample.put("GPS_LOG_DISTANCE_FROM_PREVIOUS", 71.2);
            sample.put("GPS_LOG_SPEED", 2.5);
            Map<String, Object> properties = revision.getUserProperties();
            properties.put("gpsData", Arrays.asList(sample));
            revision.setUserProperties(properties);
            // Returning true from the updater keeps the new revision.
            return true;
        });
        RTrainingExerciseLog exercise = new RTrainingExerciseLog(document);
        assertEquals(2.5, exercise.getGpsData()[0].getSpeed(), 0);

        // The speed is changed on the array element and the log is saved. The stored sample must
        // keep its distance, take the new speed, and gain the exercise type and the exercise id,
        // which reads back as the string "7004".
        exercise.getGpsData()[0].setSpeed(3.5);
        exercise.setExerciseType(3);
        exercise.setExerciseId(7004);
        exercise.save();

        RGpsLog saved = new RTrainingExerciseLog(ApplicationDb.getCurrentDatabase().getDocument(id)).getGpsData()[0];
        assertEquals(71.2, saved.getDistanceFromPrevious(), 0);
        assertEquals(3.5, saved.getSpeed(), 0);
        assertEquals(3, saved.getExerciseType());
        assertEquals("7004", saved.getExerciseLogId());
    }
}

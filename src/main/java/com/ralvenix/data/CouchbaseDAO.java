/*
 * Static facade over one lazily built InternalDAO, created on first use with the bundle id and
 * device id from AppConfiguration; initialize hands it the database that
 * ApplicationDb.createDatabase builds from a Context. Profile accessors read the user or app
 * profile, and when no profile exists the getters return 0, false, "" or null. The setters change
 * a field and call save() on the profile, most of them only when the new value differs.
 * Training-log, weight, water, food-plan, favorites and shopping-list calls mostly pass straight
 * through to the instance, and a few add a null check or a type conversion.
 */
package com.ralvenix.data;

import android.content.Context;
import android.util.Pair;

import com.google.common.primitives.Longs;
import com.ralvenix.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CouchbaseDAO {

    /**
     * Volatile so a thread that skips the lock on the first null check still sees a fully
     * constructed InternalDAO.
     */
    private static volatile InternalDAO instance;

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the check
     * inside the lock stops two threads that both saw null from building two instances.
     */
    private static InternalDAO getInstance() {
        if (instance == null) {
            synchronized (InternalDAO.class) {
                if (instance == null) {
                    instance = new InternalDAO(
                            AppConfiguration.getBundleId(),
                            AppConfiguration.getCurrentDeviceID());
                }
            }
        }
        return instance;
    }

    /**
     * Passes the database built from the given Context to the shared instance's init; every other
     * static call reaches that same instance through getInstance().
     */
    public static void initialize(Context context) {
        getInstance().init(ApplicationDb.createDatabase(context));
    }

    /**
     * A missing profile and a stored age of 0 both come back as 0, so callers cannot tell them
     * apart.
     */
    public static int getAge() {
        RUserProfile profile = getInstance().getUserProfile();
        return profile != null ? profile.ageValue : 0;
    }

    /**
     * Skips the write when there is no profile or the age is unchanged, so repeating the same
     * value costs no save.
     */
    public static void saveAge(int age) {
        RUserProfile profile = getInstance().getUserProfile();
        if (profile != null && profile.ageValue != age) {
            profile.ageValue = age;
            profile.save();
        }
    }

    public static double getBirthday() {
        RUserProfile profile = getInstance().getUserProfile();
        return profile != null ? profile.birth : 0;
    }

    public static void saveBirthday(double birthday) {
        RUserProfile profile = getInstance().getUserProfile();
        // Plain double inequality, so only an exactly equal value skips the save; 0.1 + 0.2 would
        // still count as a change from 0.3.
        if (profile != null && profile.birth != birthday) {
            profile.birth = birthday;
            profile.save();
        }
    }


    public static void saveGender(int genderID) {
        RUserProfile profile = getInstance().getUserProfile();
        if (profile != null && profile.genderType != genderID) {
            profile.genderType = genderID;
            profile.save();
        }
    }

    public static int getGender() {
        RUserProfile profile = getInstance().getUserProfile();
        return profile != null ? profile.genderType : 0;
    }

    public static float getHeight() {
        RUserProfile profile = getInstance().getUserProfile();
        return profile != null ? profile.height : 0;
    }

    public static void saveHeight(float height) {
        RUserProfile profile = getInstance().getUserProfile();
        if (profile != null && profile.height != height) {
            profile.height = height;
            profile.save();
        }
    }

    /**
     * Read, increment and save with no change check, so each call stores a new count; nothing is
     * counted when there is no profile.
     */
    public static void increaseAppRuns() {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null) {
            profile.appRuns = profile.appRuns + 1;
            profile.save();
        }
    }

    public static Double getFirstLoginDate() {
        RAppProfile profile = getInstance().getAppProfile();
        // Scales the stored value down by 1000, so 1500 becomes 1.5; returns null rather than 0
        // when there is no profile.
        return profile != null ? ((double) profile.firstLogin) / 1000 : null;
    }

    /**
     * Same value as getFirstLoginDate but primitive, using -1 in place of null.
     */
    public static double getFirstLoginDate2() {
        Double firstLoginDate = getFirstLoginDate();
        return firstLoginDate != null ? firstLoginDate : -1;
    }

    /**
     * Both a missing profile and a missing tips list read as 0 viewed.
     */
    public static int getViewedTipsCount() {
        RUserProfile profile = getInstance().getUserProfile();
        if (profile == null || profile.tipsViewed == null) {
            return 0;
        }
        return profile.tipsViewed.size();
    }


    public static void setTipViewed(int tipID) {
        RUserProfile profile = getInstance().getUserProfile();
        // A tip id already in the list is not added again, so each id counts once toward
        // getViewedTipsCount; with no list nothing is recorded.
        if (profile == null || profile.tipsViewed == null || profile.tipsViewed.contains(tipID)) {
            return;
        }

        profile.tipsViewed.add(tipID);
        profile.save();
    }

    public static void savePushNotificationIdentity(String identity) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && !profile.pushIdentificator.equals(identity)) {
            profile.pushIdentificator = identity;
            profile.save();
        }
    }

    public static void saveAdvertIdentifier(String identity) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && !profile.advertIdentificator.equals(identity)) {
            profile.advertIdentificator = identity;
            profile.save();
        }
    }

    public static void updateSettingsFromGMT(long secondsFromGMT) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && profile.secondsFromGMT != secondsFromGMT) {
            profile.secondsFromGMT = secondsFromGMT;
            profile.save();
        }
    }

    public static void savePreferedLanguageCodes(String codes) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && !profile.preferedLangCodes.equals(codes)) {
            profile.preferedLangCodes = codes;
            profile.save();
        }
    }

    public static void saveLanguageCode(String langCode) {
        final RAppProfile profile = getInstance().getAppProfile();
        if (profile == null) {
            return;
        }

        // The flag collects whether any field changed so that save() runs at most once; only the
        // language code feeds it here.
        boolean needsUpdate = false;

        if (!profile.langCode.equals(langCode)) {
            profile.langCode = langCode;
            needsUpdate = true;
        }


        if (needsUpdate) {
            profile.save();
        }
    }

    /**
     * False both when sharing is off and when no profile exists.
     */
    public static boolean isMapShared() {
        final RAppProfile profile = getInstance().getAppProfile();
        return profile != null && profile.shareMap;
    }

    public static void setIsMapShared(boolean isShared) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && profile.shareMap != isShared) {
            profile.shareMap = isShared;
            profile.save();
        }
    }

    public static boolean isFacebookAutopost() {
        final RAppProfile profile = getInstance().getAppProfile();
        return profile != null && profile.facebookAutopost;
    }

    public static void setFacebookAutopost(boolean autopost) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null && profile.facebookAutopost != autopost) {
            profile.facebookAutopost = autopost;
            profile.save();
        }
    }

    /**
     * Overwrites all four fields and saves on every call, even when the values are unchanged.
     */
    public static void saveFbProfile(String fullName, String email, String userId, String bd) {
        RAppProfile profile = getInstance().getAppProfile();
        if (profile != null) {
            profile.fbName = fullName;
            profile.fbEmail = email;
            profile.fbId = userId;
            profile.fbBirthday = bd;
            profile.save();
        }
    }

    public static String getFacebookFullName() {

        final RAppProfile profile = getInstance().getAppProfile();
        // Returns "" only when there is no profile; a profile whose name field is unset returns
        // that field as it stands.
        return profile == null ? "" : profile.fbName;
    }

    public static String getFacebookUserId() {

        final RAppProfile profile = getInstance().getAppProfile();
        return profile == null ? "" : profile.fbId;
    }

    public static String getFacebookEmail() {

        final RAppProfile profile = getInstance().getAppProfile();
        return profile == null ? "" : profile.fbEmail;
    }

    public static RTrainingLog createTrainingLog() {
        return getInstance().getEmptyTrainingLog();
    }

    public static RTrainingExerciseLog createTrainingExerciseLog() {
        return getInstance().getEmptyTrainingExerciseLog();
    }

    /**
     * Returns whatever the log's own save() reports; the log passed in must not be null.
     */
    public static boolean saveTrainingLog(RTrainingLog trlog) {
        return trlog.save();
    }

    public static RTrainingLog getTrainingLog(String id) {
        return getInstance().getTrainingLog(id);
    }

    /**
     * Looks the log up by its string id; an unknown id or an unchanged achievement leads to no
     * write.
     */
    public static void setAchievement(String id, int achievement) {

        RTrainingLog log = getTrainingLog(id);
        if (log != null && log.getAchievement() != achievement) {
            log.setAchievement(achievement);
            log.save();
        }
    }

    public static boolean isAchievementShared(long trainingId, int achievement) {
        // Looks up by the long training id, not the string log id used by the setters; any
        // achievement value other than 1 or 2, or a missing log, yields false.
        RTrainingLog trLog = getInstance().getTrainingLogById(trainingId);
        if (trLog != null) {
            // 1 = silver, 2 = golden
            if (achievement == 1) {
                return trLog.isSilverShared();
            } else if (achievement == 2) {
                return trLog.isGoldenShared();
            }
        }
        return false;
    }

    /**
     * Saves only on change.
     */
    public static void setGoldenShared(String id, boolean goldenShared) {
        RTrainingLog log = getTrainingLog(id);
        if (log != null && log.isGoldenShared() != goldenShared) {
            log.setIsGoldenShared(goldenShared);
            log.save();
        }
    }

    public static void setSilverShared(String id, boolean silverShared) {
        RTrainingLog log = getTrainingLog(id);
        if (log != null && log.isSilverShared() != silverShared) {
            log.setIsSilverShared(silverShared);
            log.save();
        }
    }

    /**
     * Like the other log setters, writes only when the log exists and the sequence number differs.
     */
    public static void setSequenceNum(String id, int seqNum) {
        RTrainingLog log = getTrainingLog(id);
        if (log != null && log.getSequenceNum() != seqNum) {
            log.setSequenceNum(seqNum);
            log.save();
        }
    }

    public static void setSocialNetworkShared(String id, int networkId) {
        RTrainingLog log = getTrainingLog(id);
        // Adds the network id only once, so repeated calls for the same network save nothing;
        // logSharedInSocialNetwork reads the same list.
        if (log != null && !log.getSharedInSocialNetworks().contains(networkId)) {
            log.getSharedInSocialNetworks().add(networkId);
            log.save();
        }
    }

    public static boolean logSharedInSocialNetwork(String id, int networkId) {
        RTrainingLog log = getTrainingLog(id);
        return log != null && log.getSharedInSocialNetworks().contains(networkId);
    }

    public static double getCaloriesForTrainingAndExerciseType(String trainingId, long exerciseType) {
        // Sums the named parameter over this log's exercises of the given type. A missing log or
        // a null sum reads as 0.
        RTrainingLog log = getTrainingLog(trainingId);
        Number num = log != null ? log.getParameterSumForExerciseType("calories", exerciseType) : null;
        return num != null ? num.doubleValue() : 0;
    }

    /**
     * Same lookup as the calories sum but for "distance", and longValue() drops any fraction, so
     * 12.9 becomes 12.
     */
    public static long getDistanceForTrainingAndExerciseType(String trainingId, long exerciseType) {
        RTrainingLog log = getTrainingLog(trainingId);
        Number num = log != null ? log.getParameterSumForExerciseType("distance", exerciseType) : null;
        return num != null ? num.longValue() : 0;
    }

    /**
     * Sums "duration" the same way, also truncated to a long, and yields 0 for a missing log or a
     * null sum.
     */
    public static long getDurationForTrainingAndExerciseType(String trainingId, long exerciseType) {
        RTrainingLog log = getTrainingLog(trainingId);
        Number num = log != null ? log.getParameterSumForExerciseType("duration", exerciseType) : null;
        return num != null ? num.longValue() : 0;
    }


    public static int getNumberOfCompletedTrainingsForType(int trainingType) {
        return getInstance().getNumberOfCompletedTrainingsForType(trainingType);
    }

    public static int getNumberOfCompletedTrainings() {
        return getInstance().getNumberOfCompletedTrainings();
    }

    public static RTrainingLog getLastCompletedTraining(int trainingType) {
        return getInstance().getLastCompletedTraining(trainingType);
    }

    public static double getTimeOfLastCompletedTraining(int trainingType) {
        RTrainingLog trainingLog = getInstance().getLastCompletedTraining(trainingType);
        // 0 when no completed training of that type exists.
        return trainingLog != null ? trainingLog.getTimeStampFinished() : 0;
    }

    public static RTrainingLog[] getAllTrainingLogsForType(int trainingType, boolean includeDeleted) {
        return getInstance().getAllTrainingLogsForType(trainingType, includeDeleted);
    }

    public static RTrainingLog[] getAllTrainingLogs(boolean includeDeleted) {
        return getInstance().getAllTrainingLogs(includeDeleted);
    }

    public static RTrainingLog[] getTrainingsNotSharedToNetwork(int netId) {
        return getInstance().getTrainingsNotSharedToNetwork(netId);
    }

    public static RTrainingLog getMaxCompletedSequenceForType(int trainingType) {
        return getInstance().getMaxCompletedSequenceForType(trainingType);
    }

    /**
     * Soft delete: the log is flagged deletedByUser and saved, not removed; an unknown id or an
     * already flagged log is left alone.
     */
    public static void deleteTrainingLogWithId(String id) {
        final RCouchDataBase log = getInstance().getTrainingLog(id);
        if (log == null || log.deletedByUser) { return; }
        log.deletedByUser = true;
        log.save();
    }

    public static void deleteAllTrainingLogs(int trainingType) {
        getInstance().deleteAllTrainingLogs(trainingType);
    }

    public static int[] getCompletedExercisesForTrainingType(int trainingType) {
        return getInstance().getCompletedExercisesForTrainingType(trainingType);
    }

    public static boolean isTrainingCompleted(long trainingId) {
        return getInstance().isTrainingCompleted(trainingId);
    }

    public static int getAchievementForTraining(long trainingId) {
        return getInstance().getAchievementForTraining(trainingId);
    }

    public static double[] getTimeOfTrainingCompletion(long trainingId) {
        return getInstance().getTimeOfTrainingCompletion(trainingId);
    }

    public static String[] getAllLogIdOfCompletedTrainings(long trainingId) {
        return getInstance().getAllLogIdOfCompletedTrainings(trainingId);
    }

    public static void updateUserNotesForTrLog(String text, String logId) {
        getInstance().updateUserNotesForTrLog(text, logId);
    }

    public static void updatePhotoForTrLog(String logId, String filePathToJPEG) {
        getInstance().updatePhotoForTrLog(logId, filePathToJPEG);
    }

    public static void udpateWeatherForTrLog(float tempInC, int weatherId, int weatherAppId, String logId) {
        getInstance().udpateWeatherForTrLog(tempInC, weatherId, weatherAppId, logId);
    }

    public static void udpateUserMoodForTrLog(int moodId, String logId) {
        getInstance().udpateUserMoodForTrLog(moodId, logId);
    }

    /**
     * The sum comes back as a Number and is narrowed here, so a total of 3599.7 yields 3599.
     */
    public static long getSumDurationForType(int trainingTypeForSearch) {
        return getSumOfParameterAndTrainingType(trainingTypeForSearch, "duration").longValue();
    }

    public static double getSumCaloriesForType(int trainingTypeForSearch) {
        return getSumOfParameterAndTrainingType(trainingTypeForSearch, "calories").doubleValue();
    }

    public static long getSumDistanceForType(int trainingType) {
        return getSumOfParameterAndTrainingType(trainingType, "distance").longValue();
    }

    /**
     * Sums the parameter over all logs, with includeDeleted deciding whether user-deleted logs
     * count.
     */
    public static long getSumDurationForAllLogs(boolean includeDeleted) {
        return getSumOfParameterOfAllLogs(includeDeleted, "duration").longValue();
    }

    public static double getSumCaloriesForAllLogs(boolean includeDeleted) {
        return getSumOfParameterOfAllLogs(includeDeleted, "calories").doubleValue();
    }

    public static long getSumDistanceForAllLogs(boolean includeDeleted) {
        return getSumOfParameterOfAllLogs(includeDeleted, "distance").longValue();
    }


    public static int[] getListOfStartedTrainingTypes() {
        return getInstance().getListOfStartedTrainingTypes();
    }


    protected static Number getSumOfParameterAndTrainingType(int trainingType, String param) {
        return getInstance().getSumOfParameterAndType(param, trainingType);
    }

    private static Number getSumOfParameterOfAllLogs(boolean includeDeleted, String param) {
        return getInstance().getSumOfParameterOfAllLogs(param, includeDeleted);
    }


    public static int getTrainingLogsTotalCount() {
        return getInstance().getTrainingLogsTotalCount();
    }

    /**
     * Builds a fresh log from the instance, marks it as a day off with the given training id, type
     * and sequence number, and saves it; the result of save() is discarded.
     */
    public static void completeDayOff(int trainingId, int trainingType, int sequenceNum) {
        RTrainingLog emptyLog = createTrainingLog();
        emptyLog.setIsDayOff(true);
        emptyLog.setTrainingId(trainingId);
        emptyLog.setTrainingType(trainingType);
        emptyLog.setSequenceNum(sequenceNum);
        emptyLog.save();
    }

    public static void saveWeight(double weight, double timeStamp) {
        // Converts the timestamp with DateUtils.dateTimeInDoubleFormat before storing, so the
        // stored time is in that format rather than the raw input.
        getInstance().saveWeight(weight, DateUtils.dateTimeInDoubleFormat(timeStamp));
    }

    public static double getWeightDiffOverTime() {
        return getInstance().getWeightDiffOverTime();
    }

    public static double getWeight() {
        return getInstance().getWeight();
    }

    public static String getSupportEmail() {
        final RAppProfile profile = getInstance().getAppProfile();
        return profile == null ? "" : profile.supportEmail;
    }

    /**
     * Saves on every call, with no check against the current value.
     */
    public static void saveSupportEmail(String email) {
        final RAppProfile profile = getInstance().getAppProfile();
        if (profile != null) {
            profile.supportEmail = email;
            profile.save();
        }
    }


    public static Pair<int[], float[]> weightValuesFromDate(double firstTrainingTimestampDouble, double lastTrainingTimestampDouble) {
        return getInstance().weightValuesFromDate(firstTrainingTimestampDouble, lastTrainingTimestampDouble);
    }

    public static void setNumberOfWaterConsumedToday(int number) {
        getInstance().setNumberOfWaterConsumedToday(number);
    }

    public static int getNumberOfWaterConsumedToday() {
        return getInstance().getNumberOfWaterConsumedToday();
    }

	public static long getStartDateOfFoodPlan() {
		return getInstance().getStartDateOfFoodPlan();
	}

	public static void setFoodPlanWillStartToday() {
		getInstance().setFoodPlanWillStartToday();
	}

    // Favorites
    public static void addToFavorites(int recipeId) {
		// Favorites are keyed by int recipe id; removeFromFavorites reports a boolean from the
		// instance, while adding returns nothing.
		getInstance().addToFavorites(recipeId);
    }
    
  public static boolean removeFromFavorites(int recipeId) {
       return getInstance().removeFromFavorites(recipeId);
    }

    public static boolean isFavorite(int recipeId) {
       return getInstance().isFavorite(recipeId);
    }

    public static int[] getFavorites() {
       return getInstance().getFavorites();
    }

    // grocery list
    public static long[] removedRecipes(long week) {
        // Yields an empty array both when no shopping list exists for the week and when the list
        // has no removed-recipe entries.
        final ShoppingList list = getInstance().getShoppingListForWeek(week);
        if (list == null) {
            return new long[0];
        } else {
            List<Long> removedRecipes = list.getRemovedRecipes();
            if (removedRecipes == null) {
                removedRecipes = new ArrayList<>();
            }
            return Longs.toArray(removedRecipes);
        }
    }

    public static Pair<Long, long[]>[] getShoppingCart(long week) {
        final ShoppingList list = getInstance().getShoppingListForWeek(week);
        // Unlike removedRecipes, a week with no shopping list yields null rather than an empty
        // array.
        if (list == null) {
            return null;
        }
        Map<String, List<Long>> cart = list.getShoppingCart();
        // Java cannot create an array of a generic type, so a raw Pair array is made and used as
        // the typed one.
        @SuppressWarnings("unchecked")
        Pair<Long, long[]>[] result = new Pair[cart.size()];
        int index = 0;
        for (Map.Entry<String, List<Long>> item : cart.entrySet()) {
            // Cart keys are stored as strings and parsed back to ids, so "42" becomes ingredient
            // 42 with its recipe ids; a non-numeric key throws NumberFormatException.
            long ingredientId = Long.parseLong(item.getKey());
            result[index++] = new Pair<>(ingredientId, Longs.toArray(item.getValue()));
        }
        return result;
    }

    public static boolean addOrRemoveIngredient(long ingredient, long week, final long[] recipes) {
        return getInstance().addOrRemoveIngredient(ingredient, week, recipes);
    }

    public static boolean addOrRemoveRecipe(long recipeId, long week) {
        return getInstance().addOrRemoveRecipe(recipeId, week);
    }


    public static void saveDifficultyForTrainingId(double difficulty, String baseDocId) {
        getInstance().saveDifficultyForTrainingId(difficulty, baseDocId);
    }

    /**
     * Goes straight to ApplicationDb and does not touch the cached instance.
     */
    public static void deleteDatabase() {
        ApplicationDb.deleteDatabase();
    }
}

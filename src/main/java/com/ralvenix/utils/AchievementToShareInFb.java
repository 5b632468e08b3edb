package com.ralvenix.utils;

/**
 * An achievement the game shares on Facebook: its picture's name, title and description.
 */
public class AchievementToShareInFb {
    final String pictureName;
    final String title;
    final String description;

    private AchievementToShareInFb(String pictureName, String title, String description) {
        this.pictureName = pictureName;
        this.title = title;
        this.description = description;
    }

    public static AchievementToShareInFb build(String pictureName, String title, String description) {
        return new AchievementToShareInFb(pictureName, title, description);
    }
}

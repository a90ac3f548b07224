package com.velvetro.ccframework.util

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCLocalizationHelper(val acHost: ACHostActivity) {

    companion object {
        // Positions in the string arrays for flexible strings
        const val ARRAY_POSITION_SELF = 0
        const val ARRAY_POSITION_CHILD = 1
        const val ARRAY_POSITION_USER = 2

        const val ARRAY_POSITION_AGE_YEARS_SINGULAR = 0
        const val ARRAY_POSITION_AGE_YEARS_PLURAL = 1
        const val ARRAY_POSITION_AGE_MONTHS_SINGULAR = 2
        const val ARRAY_POSITION_AGE_MONTHS_PLURAL = 3
        const val ARRAY_POSITION_AGE_WEEKS_SINGULAR = 4
        const val ARRAY_POSITION_AGE_WEEKS_PLURAL = 5
        const val ARRAY_POSITION_AGE_DAYS_SINGULAR = 6
        const val ARRAY_POSITION_AGE_DAYS_PLURAL = 7
    }

    /**
     * Intakes a string-array resource id and a encounter object and outputs the "flexible string"
     *
     * e.g.
     *      [
     *          "What is your sex?",
     *          "What is your child's sex?",
     *          "What is %s's sex?",
     *      ]
     *
     *      where %s is the temporary name of the encounter, if there is one
     */
    fun getFlexibleString(resourceId: Int, encounter: SCEEncounter): String {
        // The array must hold at least three entries (self, child, user) or the lookup throws.
        val stringArray = acHost.resources.getStringArray(resourceId)
        var offset: Int;

        // With no name, only the age group decides the wording, and it never formats, so index 1
        // needs no placeholder.
        if (encounter.name == null) {
            if (encounter.ageGroup == SCEEncounter.AgeGroup.CHILD) {
                offset = ARRAY_POSITION_CHILD;
            }
            else {
                offset = ARRAY_POSITION_SELF;
            }

            return stringArray[offset]
        }
        else {
            // A named encounter whose profile is self still uses the plain first form and ignores
            // the name.
            if (encounter.isHealthProfileIsSelf) {
                offset = ARRAY_POSITION_SELF;
                return stringArray[offset]
            }
            else {
                offset = ARRAY_POSITION_USER;
                return String.format(stringArray[offset], encounter.name);
            }
        }
    }

    /**
     * Intakes a string-array resource id and a health profile object and outputs the "flexible string"
     *
     * e.g.
     *      [
     *          "You have...",
     *          "Your child...",
     *          "%s has...",
     *      ]
     *
     *      where %s is the temporary name of the profile, if there is one
     */
    fun getFlexibleString(resourceId: Int, healthProfile: SCEHealthProfile): String {
        val stringArray = acHost.resources.getStringArray(resourceId)
        var offset: Int;

        // Unlike the encounter version, there is no child form here; every non-self profile uses
        // the named form.
        if (healthProfile.isSelf) {
            offset = ARRAY_POSITION_SELF;
            return stringArray[offset]
        }
        else {
            offset = ARRAY_POSITION_USER;
            return String.format(stringArray[offset], healthProfile.name);
        }
    }

    /**
     * Intakes a string-array resource id and an age in days and outputs the "flexible string"
     *
     * The age is expressed in years (365 days), months (30 days), weeks or days,
     * whichever divides it evenly first, e.g.
     *      [
     *          "%s year old",
     *          "%s years old",
     *          "%s month old",
     *          "%s months old",
     *          "%s week old",
     *          "%s weeks old",
     *          "%s day old",
     *          "%s days old",
     *      ]
     */
    fun getFlexibleString(resourceId: Int, ageInDays: Int): String {
        // The array must hold all eight age forms in the order of the ARRAY_POSITION_AGE
        // constants.
        val stringArray = acHost.resources.getStringArray(resourceId)
        var format: String;
        var count: Int;
        var countText: String;

        // Checks run from largest unit down, e.g. 730 gives "2 years", 60 gives "2 months", 14
        // gives "2 weeks", 10 gives "10 days". Zero is divisible by 365, so 0 days reads as "0
        // years".
        if ((ageInDays % 365) == 0) {
            count = ageInDays/365;
            format = if (count==1) stringArray[ARRAY_POSITION_AGE_YEARS_SINGULAR] else stringArray[ARRAY_POSITION_AGE_YEARS_PLURAL];
            countText = count.toString() + "";
        } else if ((ageInDays % 30) == 0) {
            count = ageInDays/30;
            format = if (count==1) stringArray[ARRAY_POSITION_AGE_MONTHS_SINGULAR] else stringArray[ARRAY_POSITION_AGE_MONTHS_PLURAL];
            countText = count.toString() + "";
        } else if ((ageInDays % 7) == 0) {
            count = ageInDays/7
            format = if (count==1) stringArray[ARRAY_POSITION_AGE_WEEKS_SINGULAR] else stringArray[ARRAY_POSITION_AGE_WEEKS_PLURAL];
            countText = count.toString() + "";
        } else {
            count = ageInDays;
            format = if (count==1) stringArray[ARRAY_POSITION_AGE_DAYS_SINGULAR] else stringArray[ARRAY_POSITION_AGE_DAYS_PLURAL];
            countText = count.toString() + "";
        }

        return String.format(format, countText);

    }

    fun getFlexibleString(resourceId: Int, name: String): String {
        return acHost.getString(resourceId, name);
    }
}

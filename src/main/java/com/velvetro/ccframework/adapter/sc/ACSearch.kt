/*
 * Ranks rows against a search query by adding up weighted match scores. searchTopics clears the
 * target list and ignores queries shorter than three characters. For each row it scores the query
 * against the row text, and then, depending on the row's attached object, against body areas and
 * keywords, a category, or keywords alone. Rows scoring at least 2 are added once per id and the
 * list is sorted. Each comparer tries the whole query first and only splits it into words,
 * dropping stop words and short words, when the whole query finds nothing.
 */
package com.velvetro.ccframework.adapter.sc

import android.text.TextUtils
import android.util.Log
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import java.util.regex.Pattern

class ACSearch {
    protected inner class ScoreAndTitleComparator : Comparator<CCRowData> {
        /**
         * Orders by rank descending, then by text ascending, with a null text read as "". For
         * example, ranks 100 and 9 put the 100 row first. With equal ranks, "Cough" comes before
         * "Fever".
         */
        override fun compare(a: CCRowData, b: CCRowData): Int {
            return if (a.rank >= b.rank) if (a.rank <= b.rank) if (a.rank == b.rank) if ((a.text ?: "").compareTo(b.text ?: "") >= 0) if ((a.text ?: "").compareTo(
                    b.text ?: ""
                ) > 0
            ) 1 else 0 else -1 else 0 else -1 else 1
        }
    }

    /**
     * The weights are added up by scoreMatches. The whole-query variants return before part
     * matching runs, so one field yields either a single whole-query score or any number of part
     * scores.
     */
    private enum class MatchScore(private val stringValue: String?, private val scoreValue: Int) {
        WHOLE_QUERY_TITLE_EXACT_MATCH("WholeQueryTitleExactMatch", 100),
        WHOLE_QUERY_TITLE_START_MATCH("WholeQueryTitleStartMatch", 9),
        PART_QUERY_TITLE_EXACT_MATCH("PartQueryTitleExactMatch", 3),
        PART_QUERY_TITLE_START_MATCH("PartQueryTitleStartMatch", 2),
        PART_QUERY_BODY_AREA_EXACT_MATCH("PartQueryBodyAreaExactMatch", 6),
        PART_QUERY_BODY_AREA_START_MATCH("PartQueryBodyAreaStartMatch", 5),
        WHOLE_QUERY_KEYWORD_EXACT_MATCH("WholeQueryKeywordExactMatch", 6),
        WHOLE_QUERY_KEYWORD_START_MATCH("WholeQueryKeywordStartMatch", 3),
        PART_QUERY_KEYWORD_EXACT_MATCH("PartQueryKeywordExactMatch", 2),
        PART_QUERY_KEYWORD_START_MATCH("PartQueryKeywordStartMatch", 1),
        WHOLE_QUERY_CATEGORY_EXACT_MATCH("WholeQueryCategoryExactMatch", 9),
        WHOLE_QUERY_CATEGORY_START_MATCH("WholeQueryCategoryStartMatch", 8),
        PART_QUERY_CATEGORY_EXACT_MATCH("PartQueryCategoryExactMatch", 6),
        PART_QUERY_CATEGORY_START_MATCH("PartQueryCategoryStartMatch", 3)
        ;

        override fun toString(): String {
            return stringValue!!
        }

        fun value(): Int {
            return scoreValue
        }
    }

    /**
     * Matched case-sensitively by contains, so only these lower-case spellings are dropped.
     */
    private val stopWords =
        arrayOf<String?>("after", "and", "are", "around", "before", "ever", "for", "got", "had", "have", "her", "hers", "him", "his", "mine", "over", "some", "the", "upon", "when")

    fun searchTopics(
        query: String, supersetRows: List<CCRowData>, targetRows: MutableList<CCRowData>
    ) {
        Log.d(TAG, "query=" + query)
        targetRows.clear()

        // targetRows was already cleared, so a short query leaves it empty.
        if (query.length < MINIMUM_QUERY_LENGTH) {
            return
        }

        var i = 0
        val rowCount = supersetRows.size
        while (i < rowCount) {
            val sc_row = supersetRows.get(i)

            val scRowObject = sc_row.`object`

            // Compare the query with the row title
            val titleScores = compareQueryToTitle(query, sc_row.text)

            // These default to empty lists, so a row whose object is none of the three types below
            // is scored on its text alone.
            var symptomTitleAreasScores = ArrayList<MatchScore?>()
            var symptomTitleKeywordsScores = ArrayList<MatchScore?>()


            var firstAidCategoryScores = ArrayList<MatchScore?>()

            if (scRowObject is SCTitle) {
                symptomTitleAreasScores =
                    compareQueryToBodyAreas(query, scRowObject.bodyAreas)
                symptomTitleKeywordsScores =
                    compareQueryToKeywords(
                        query,
                        scRowObject.keywords
                    )
            } else if (scRowObject is SCPAMTitle) {
                firstAidCategoryScores =
                    compareQueryToCategory(
                        query,
                        scRowObject.category ?: ""
                    )
            } else if (scRowObject is SCFirstAid) {
                symptomTitleKeywordsScores =
                    compareQueryToKeywords(
                        query, scRowObject.keywords
                    )
            }

            // Now merge
            val mergedScores: MutableList<MatchScore?> = ArrayList<MatchScore?>()

            mergedScores.addAll(titleScores)
            mergedScores.addAll(symptomTitleAreasScores)
            mergedScores.addAll(symptomTitleKeywordsScores)

            mergedScores.addAll(firstAidCategoryScores)

            // Set the Rank
            sc_row.rank = scoreMatches(mergedScores)


            // A single keyword start match (1) is not enough to pass, while one title part match
            // (3) is.
            if (sc_row.rank >= MINIMUM_TOPIC_SCORE) {
                // Add this to the List
                addUnique(sc_row, targetRows)
            }

            i++
        }

        // sort based on score, then title
        targetRows.sortWith(ScoreAndTitleComparator())
    }

    /**
     * Rows are matched by id with a linear scan. An existing row is replaced only when the new
     * rank is strictly higher, so on a tie the first row added stays.
     */
    private fun addUnique(toAdd: CCRowData, addTo: MutableList<CCRowData>) {
        var i = 0
        val size = addTo.size
        while (i < size) {
            val tmp_row = addTo.get(i)
            if (tmp_row.id == toAdd.id) {
                // keep only the higher ranked row for the same id
                if (tmp_row.rank < toAdd.rank) {
                    addTo.set(i, toAdd)
                }
                return
            }
            i++
        }
        addTo.add(toAdd)
    }

    private fun isStartsWithMatch(findThis_in: String, inThat_in: String?): Boolean {
        val findThis: String? = findThis_in
        val inThat: String? = inThat_in

        // \b anchors the quoted text at a word start anywhere in the target, ignoring case: "hea"
        // matches "Chest, heart", but "art" does not match "heart".
        return Pattern.compile("\\b" + Pattern.quote(findThis), Pattern.CASE_INSENSITIVE).matcher(inThat).find()
    }

    private fun isExactMatch(findThis_in: String, inThat_in: String?): Boolean {
        // The whole target must equal the query apart from case; a null target gives false.
        return if (inThat_in == null) false else findThis_in.equals(inThat_in, ignoreCase = true)
    }

    private fun isExactPartMatch(findThis_in: String, inThat_in: String?): Boolean {
        // Word boundaries on both sides require whole words: "head" matches "head, neck" but not
        // "headache".
        return Pattern.compile("\\b" + Pattern.quote(findThis_in) + "\\b", Pattern.CASE_INSENSITIVE).matcher(
            inThat_in
        ).find()
    }

    /**
     * For example, one title part exact match (3) and one keyword part exact match (2) give a rank
     * of 5.
     */
    private fun scoreMatches(scoresList: MutableList<MatchScore?>): Int {
        var score = 0
        for (mark in scoresList) {
            score = score + mark!!.value()
        }
        return score
    }

    private fun splitAndOmit(mString: String): ArrayList<String> {
        // Splitting on single spaces leaves empty strings between repeated spaces, and the length
        // check removes them. "pain in the chest" becomes ["pain", "chest"].
        val partStrings = mString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val strings = ArrayList(partStrings.toMutableList())
        val iterator = strings.iterator()
        while (iterator.hasNext()) {
            val s = iterator.next()
            // Remove words that don't add any value such as stop words and words less than 3 characters long
            if (s.length < 3 || stopWords.contains(s)) {
                iterator.remove()
            }
        }
        return strings
    }

    private fun compareQueryToTitle(localQuery: String, theTitle: String?): ArrayList<MatchScore?> {
        val allScores = ArrayList<MatchScore?>()

        var score: Boolean

        // If they put exact search take it as well
        score = isExactMatch(localQuery, theTitle)
        // The null check comes before the regex helpers, which would otherwise receive a null
        // target. isExactMatch above already returns false for null.
        if (theTitle == null) return allScores
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_TITLE_EXACT_MATCH)
            return allScores
        }

        // Else They may have one supposedly complete word
        score = isStartsWithMatch(localQuery, theTitle)
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_TITLE_START_MATCH)
            return allScores
        }

        //break up the string here and compare each one then
        for (partLocalQuery in splitAndOmit(localQuery)) {
            score = isExactPartMatch(partLocalQuery, theTitle)
            if (score) {
                allScores.add(MatchScore.PART_QUERY_TITLE_EXACT_MATCH)
            } else {
                score = isStartsWithMatch(partLocalQuery, theTitle)
                if (score) {
                    allScores.add(MatchScore.PART_QUERY_TITLE_START_MATCH)
                }
            }
        }

        // Return if found
        return allScores
    }

    private fun compareQueryToBodyAreas(
        localQuery: String, theBodyAreas: List<String?>?
    ): ArrayList<MatchScore?> {
        val allScores = ArrayList<MatchScore?>()

        // All body areas joined into one string
        val bodyAreasString = TextUtils.join(", ", theBodyAreas!!)

        //break up the string here and compare each one then
        for (partLocalQuery in splitAndOmit(localQuery)) {
            val score = isExactPartMatch(partLocalQuery, bodyAreasString)
            if (score) {
                allScores.add(MatchScore.PART_QUERY_BODY_AREA_EXACT_MATCH)
            } else {
                bodyAreasString?.let {
                    if (isStartsWithMatch(partLocalQuery, it)) {
                        allScores.add(MatchScore.PART_QUERY_BODY_AREA_START_MATCH)
                    }
                }
            }
        }

        return allScores
    }

    private fun compareQueryToCategory(localQuery: String, theCategory: String?): ArrayList<MatchScore?> {
        val allScores = ArrayList<MatchScore?>()

        var score: Boolean

        // If they put exact search take it as well
        score = isExactMatch(localQuery, theCategory)
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_CATEGORY_EXACT_MATCH)
            return allScores
        }

        // Else They may have one supposedly complete word
        score = isStartsWithMatch(localQuery, theCategory)
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_CATEGORY_START_MATCH)
            return allScores
        }

        //break up the string here and compare each one then
        for (partLocalQuery in splitAndOmit(localQuery)) {
            score = isExactPartMatch(partLocalQuery, theCategory)
            if (score) {
                allScores.add(MatchScore.PART_QUERY_CATEGORY_EXACT_MATCH)
            } else {
                score = isStartsWithMatch(partLocalQuery, theCategory)
                if (score) {
                    allScores.add(MatchScore.PART_QUERY_CATEGORY_START_MATCH)
                }
            }
        }

        // Return if found
        return allScores
    }

    private fun compareQueryToKeywords(
        localQuery: String, theKeywords: List<String?>?
    ): ArrayList<MatchScore?> {
        val allScores = ArrayList<MatchScore?>()

        // All keywords joined into one string
        val keywordsString = TextUtils.join(", ", theKeywords!!)
        //check for whole and part match
        var score = isExactPartMatch(localQuery, keywordsString)
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_KEYWORD_EXACT_MATCH)
            return allScores
        }

        // Else They may have one supposedly complete word
        score = isStartsWithMatch(localQuery, keywordsString)
        if (score) {
            allScores.add(MatchScore.WHOLE_QUERY_KEYWORD_START_MATCH)
            return allScores
        }

        //break up the string here and compare each one then
        for (partLocalQuery in splitAndOmit(localQuery)) {
            score = isExactPartMatch(partLocalQuery, keywordsString)
            if (score) {
                allScores.add(MatchScore.PART_QUERY_KEYWORD_EXACT_MATCH)
            } else {
                score = isStartsWithMatch(partLocalQuery, keywordsString)
                if (score) {
                    allScores.add(MatchScore.PART_QUERY_KEYWORD_START_MATCH)
                }
            }
        }
        return allScores
    }

    companion object {
        private const val TAG = "ACSearch"

        private const val MINIMUM_QUERY_LENGTH = 3 // characters
        private const val MINIMUM_TOPIC_SCORE = 2 // score
    }
}

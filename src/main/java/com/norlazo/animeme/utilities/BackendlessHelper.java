/*
 * Static helpers that build Backendless data queries and the where-clause strings used to filter
 * them. The two query builders wrap a QueryOptions and add the sort option and the where clause
 * only when each is non-null. The two similar-meme builders turn up to four tags into a clause
 * that matches any kept tag in otherTag, tagOne, tagTwo or tagThree. That clause is limited to
 * displayed, undeleted rows other than the given meme.
 */
package com.norlazo.animeme.utilities;

import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;

public class BackendlessHelper {
    /**
     * recordPerPage and offset go straight into QueryOptions; for example 20 and 40 request the
     * third page of twenty.
     */
    public static BackendlessDataQuery setUpQueryWithOffset(int recordPerPage, int offset, String sortBy, String whereClause) {
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions(recordPerPage, offset);
        if (sortBy != null) {
            queryOptions.addSortByOption(sortBy);
        }
        dataQuery.setQueryOptions(queryOptions);
        if (whereClause != null) {
            dataQuery.setWhereClause(whereClause);
        }

        return dataQuery;
    }

    /**
     * Same as setUpQueryWithOffset, but leaves QueryOptions at its default paging.
     */
    public static BackendlessDataQuery setUpQuery(String sortBy, String whereClause) {
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();
        if (sortBy != null) {
            queryOptions.addSortByOption(sortBy);
        }
        dataQuery.setQueryOptions(queryOptions);
        if (whereClause != null) {
            dataQuery.setWhereClause(whereClause);
        }
        return dataQuery;
    }


    public static String getSimilarMemeWhereClause(String tagOne, String tagTwo, String tagThree, String tagFour, String memeId, boolean displayOtaku) {
        StringBuilder stringBuilder = new StringBuilder();
        // String concatenation turns a null tag into the text null, which the loop below skips
        // like a literal null tag.
        String params = tagOne + "," +
                tagTwo + "," +
                tagThree + "," +
                tagFour;
        if (displayOtaku) {
            params = "otaku," + params;
        }

        // Quotes and hashes are stripped before splitting, so #naruto becomes naruto and no tag
        // brings a quote into the literals built below.
        params = params.replaceAll("'", "").replaceAll("#", "");

        String[] stringArray = params.split(",");
        String otherParams = "";
        for (String str : stringArray) {
            if (!str.equalsIgnoreCase("null") && !str.equalsIgnoreCase("No Results")) {
                // With displayOtaku false, a tag equal to otaku in any letter case is skipped;
                // with it true, the prefixed otaku is kept like any other tag.
                if (displayOtaku == false && str.equalsIgnoreCase("Otaku")) {
                } else {
                    if (!otherParams.equals("")) {
                        otherParams += ",";
                    }
                    otherParams += "'" + str + "'";
                    stringBuilder.append("otherTag LIKE '%" + str + "%' OR ");
                }
            }
        }

        // When every tag was filtered out, the clause falls back to the Otaku tag plus, below, an
        // otherTag match on otaku.
        if (otherParams.equals("")) {
            otherParams = "'Otaku'";
        }
        stringBuilder.append("tagOne IN (" + otherParams + ") OR ");
        stringBuilder.append("tagTwo IN (" + otherParams + ") OR ");
        stringBuilder.append("tagThree IN (" + otherParams + ")");

        if (otherParams.equals("'Otaku'")) {
            stringBuilder.append(" OR otherTag LIKE '%otaku%'");
        }
        // Example: tags #naruto, null, Otaku and No Results with displayOtaku false and id abc
        // keep only naruto and give (otherTag LIKE '%naruto%' OR tagOne IN ('naruto') OR tagTwo IN
        // ('naruto') OR tagThree IN ('naruto')) AND display = true AND deleted = false AND
        // objectId != 'abc'.
        return "(" + stringBuilder.toString() + ") AND display = true AND deleted = false AND objectId != '" + escapeLiteral(memeId) + "'";
    }

    /**
     * Doubles each single quote, so o'k becomes o''k; String.valueOf turns null into the text
     * null.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds the same clause as getSimilarMemeWhereClause, but with no otaku prefix or filter, so
     * a passed Otaku tag is matched like any other.
     */
    public static String getSimilarCollectionMemeWhereClause(String tagOne, String tagTwo, String tagThree, String tagFour, String memeId) {
        StringBuilder stringBuilder = new StringBuilder();
        String params = tagOne + "," +
                tagTwo + "," +
                tagThree + "," +
                tagFour;
        params = params.replaceAll("'", "").replaceAll("#", "");

        String[] stringArray = params.split(",");
        String otherParams = "";
        for (String str : stringArray) {
            if (!str.equalsIgnoreCase("null") && !str.equalsIgnoreCase("No Results")) {
                if (!otherParams.equals("")) {
                    otherParams += ",";
                }
                otherParams += "'" + str + "'";
                stringBuilder.append("otherTag LIKE '%" + str + "%' OR ");

            }
        }

        if (otherParams.equals("")) {
            otherParams = "'Otaku'";
        }
        stringBuilder.append("tagOne IN (" + otherParams + ") OR ");
        stringBuilder.append("tagTwo IN (" + otherParams + ") OR ");
        stringBuilder.append("tagThree IN (" + otherParams + ")");

        if (otherParams.equals("'Otaku'")) {
            stringBuilder.append(" OR otherTag LIKE '%otaku%'");
        }
        return "(" + stringBuilder.toString() + ") AND display = true AND deleted = false AND objectId != '" + escapeLiteral(memeId) + "'";
    }


}

/*
 * Checks the where clauses built for similar memes and similar collection memes. The cases cover
 * which tags become LIKE and IN terms, how the literal null and No Results values and #Otaku are
 * handled, how quotes are dropped or doubled, and the fallback clause when no tag is left.
 */
package com.norlazo.animeme.utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BackendlessHelperTest {
    /**
     * The ending shared by every clause: displayed, undeleted rows only, excluding the item
     * itself, whose quoted id follows.
     */
    private static final String TAIL = " AND display = true AND deleted = false AND objectId != ";

    @Test
    public void similarMemeClauseUsesRealTagsAndLeavesOutOtakuUnlessAsked() {
        // Trace: the tags are Naruto and it's, which loses its apostrophe and becomes its. The
        // null tags are skipped, and from otherTag both #Otaku and No Results are left out,
        // leaving two terms. The id's quote is doubled, so id'1 becomes 'id''1'.
        assertEquals("(otherTag LIKE '%Naruto%' OR otherTag LIKE '%its%' OR tagOne IN ('Naruto','its') OR "
                        + "tagTwo IN ('Naruto','its') OR tagThree IN ('Naruto','its'))" + TAIL + "'id''1'",
                BackendlessHelper.getSimilarMemeWhereClause("Naruto", "null", "it's", "#Otaku,No Results", "id'1", false));
        // With the last flag true and no real tags, lowercase otaku is the only term.
        assertEquals("(otherTag LIKE '%otaku%' OR tagOne IN ('otaku') OR tagTwo IN ('otaku') OR tagThree IN ('otaku'))"
                        + TAIL + "'m1'",
                BackendlessHelper.getSimilarMemeWhereClause("null", "null", "null", "null", "m1", true));
    }

    @Test
    public void similarClausesFallBackToOtakuWithoutTags() {
        // Both builders give this same clause when every tag is null or No Results; its term order
        // differs from the asked-for otaku case above.
        String fallback = "(tagOne IN ('Otaku') OR tagTwo IN ('Otaku') OR tagThree IN ('Otaku') OR otherTag LIKE '%otaku%')"
                + TAIL + "'m1'";
        assertEquals(fallback, BackendlessHelper.getSimilarMemeWhereClause("null", "null", "null", "null", "m1", false));
        assertEquals(fallback, BackendlessHelper.getSimilarCollectionMemeWhereClause("null", "No Results", "null", "null", "m1"));
    }

    @Test
    public void similarCollectionClauseKeepsOtakuTags() {
        // The collection builder keeps #Otaku as Otaku, without the hash, instead of leaving it
        // out.
        assertEquals("(otherTag LIKE '%Otaku%' OR otherTag LIKE '%its%' OR tagOne IN ('Otaku','its') OR "
                        + "tagTwo IN ('Otaku','its') OR tagThree IN ('Otaku','its'))" + TAIL + "'c''1'",
                BackendlessHelper.getSimilarCollectionMemeWhereClause("#Otaku", "it's", "null", "null", "c'1"));
    }
}

/*
 * Value object describing one list page: a title, a fragment name, a where clause, a sort key, and
 * flags for collection and random pages. The three constructors each set a different subset of
 * fields, and every field can also be changed through setters.
 */
package com.norlazo.animeme.model;

public class SetupFragmentData {
    private String title;
    private String fragmentName;
    private String whereClause;
    private boolean isCollectionPage;
    /**
     * Defaults to an empty string, so the no-argument and five-argument constructors leave it
     * empty rather than null.
     */
    private String sortBy = "";
    private boolean isRandomPage = false;

    public SetupFragmentData() {
        isCollectionPage = false;
    }

    /**
     * Leaves isRandomPage at its false default and sets isCollectionPage to false explicitly.
     */
    public SetupFragmentData(String title, String fragmentName, String whereClause, String sortBy) {
        this.title = title;
        this.fragmentName = fragmentName;
        this.whereClause = whereClause;
        this.sortBy = sortBy;
        this.isCollectionPage = false;
    }

    /**
     * Takes no sort key, so sortBy keeps its empty-string default.
     */
    public SetupFragmentData(String title, String fragmentName, String whereClause, boolean isCollectionPage, boolean isRandomPage) {
        this.title = title;
        this.fragmentName = fragmentName;
        this.whereClause = whereClause;
        this.isCollectionPage = isCollectionPage;
        this.isRandomPage = isRandomPage;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Writes the same flag as setCollectionPage; the two setters are interchangeable.
     */
    public void setIsCollectionPage(boolean isCollectionPage) {
        this.isCollectionPage = isCollectionPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public boolean isCollectionPage() {
        return isCollectionPage;
    }

    public void setCollectionPage(boolean collectionPage) {
        isCollectionPage = collectionPage;
    }

    public boolean isRandomPage() {
        return isRandomPage;
    }

    public void setRandomPage(boolean randomPage) {
        isRandomPage = randomPage;
    }
}

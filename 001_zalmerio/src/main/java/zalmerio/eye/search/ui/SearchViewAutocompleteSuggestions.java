/*
 * Collects autocomplete suggestions for a named query, together with the start and caret positions
 * they relate to. Every addSuggestion overload ends in the three-argument form: the type defaults
 * to NO_TYPE, and the label defaults to the query text. The suggestion list is created on the
 * first add, and clone gives the copy its own list holding the same suggestion objects.
 */
package zalmerio.eye.search.ui;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;

@Getter
@Setter
public class SearchViewAutocompleteSuggestions implements Cloneable {

    private String name;
    /**
     * Until they are set, query stays null and both positions stay -1.
     */
    private String query = null;
    private int caretPosition = -1;
    private int startPosition = -1;
    /**
     * This stays null until the first addSuggestion, so getSuggestions can return null, while
     * getNumberOfSuggestions reports 0 in that case.
     */
    private List<SearchViewAutocompleteSuggestion> suggestions = null;

    public SearchViewAutocompleteSuggestions(String name) {
        this(name, null, -1, -1);
    }

    /**
     * The parameters take startPosition before caretPosition, and each one is assigned to the
     * field with the same name.
     */
    public SearchViewAutocompleteSuggestions(String name, String query, int startPosition, int caretPosition) {
        this.name = name;
        this.query = query;
        this.caretPosition = caretPosition;
        this.startPosition = startPosition;
    }

    public void addSuggestion(String searchQuery) {
        addSuggestion(AutoCompleteSearchQueryMark.NO_TYPE, searchQuery);
    }

    public void addSuggestion(int type, String searchQuery) {
        // With no label given, the query text is also used as the label, so addSuggestion(t,
        // "abc") stores query "abc" and label "abc".
        addSuggestion(type, searchQuery, searchQuery);
    }

    public void addSuggestion(String searchQuery, String label) {
        addSuggestion(AutoCompleteSearchQueryMark.NO_TYPE, searchQuery, label);
    }

    public void addSuggestion(int type, String searchQuery, String label) {
        // The list is created lazily, and later adds append to it in call order.
        if( suggestions == null )
            suggestions = new ArrayList<>();

        suggestions.add( new SearchViewAutocompleteSuggestion(type, searchQuery, label) );
    }

    public int getNumberOfSuggestions() {
        return (suggestions == null ? 0 : suggestions.size());
    }

    public SearchViewAutocompleteSuggestions clone() throws CloneNotSupportedException {
        SearchViewAutocompleteSuggestions result = (SearchViewAutocompleteSuggestions)super.clone();
        // An ArrayList is Cloneable, so the clone gets its own copy: if the original holds 2
        // entries and the clone gains a third, the original still has 2. A list type that is not
        // Cloneable, set through the setter, stays shared between the two objects.
        if( result != null && suggestions != null && suggestions instanceof Cloneable )
            result.suggestions = new ArrayList<>(suggestions);
        return result;
    }

    @Getter
    @Setter
    public static class SearchViewAutocompleteSuggestion {

        protected int type = AutoCompleteSearchQueryMark.NO_TYPE;
        protected String searchQuery;
        protected String label;
        /**
         * A suggestion keeps caretPosition at -1 unless it is built with the four-argument
         * constructor, which addSuggestion never uses.
         */
        protected int caretPosition = -1;

        protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label) {
            this(type, searchQuery, label, -1);
        }

        protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label, int caretPosition) {
            this.type = type;
            this.searchQuery = searchQuery;
            this.label = label;
            this.caretPosition = caretPosition;
        }

        /**
         * The string form is the query text, not the label.
         */
        @Override
        public String toString() {
            return searchQuery;
        }
    }
}

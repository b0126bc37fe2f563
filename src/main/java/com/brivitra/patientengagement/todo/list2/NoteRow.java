package com.brivitra.patientengagement.todo.list2;

/**
 * A line of text under the list, e.g. that there is nothing to do.
 */
public class NoteRow {
    private final CharSequence text;

    /**
     * The text the list was given for when it is empty.
     */
    NoteRow(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}

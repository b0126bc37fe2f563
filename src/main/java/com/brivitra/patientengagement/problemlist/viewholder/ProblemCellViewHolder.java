package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;

/**
 * A problem of the list, with a link to its education when it has some.
 */
public class ProblemCellViewHolder extends ProblemViewHolder {
    /**
     * Adds nothing to the base row. The title and the education link come from it.
     */
    public ProblemCellViewHolder(View view) {
        super(view);
    }
}
